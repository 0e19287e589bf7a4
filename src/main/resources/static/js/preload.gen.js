// Runs before the annotation script: finds the server's context path (from this script's own src) and
// the page's authToken and url (query parameters; the url may be Base64-url encoded).
(function () {
    var src = document.currentScript ? document.currentScript.getAttribute("src") : "/js/preload.gen.js";
    var params = new URLSearchParams(window.location.search);
    var url = params.get("url") || "";
    if (url && !/^https?:/.test(url)) {
        try {
            url = atob(url.replace(/-/g, "+").replace(/_/g, "/"));
        } catch (e) {
            // not Base64: keep it as given
        }
    }
    window.__scent_preload__ = {
        contextPath: src.replace(/\/?js\/preload\.gen\.js.*$/, ""),
        authToken: params.get("authToken") || "",
        url: url
    };
})();
