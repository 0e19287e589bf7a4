// Data annotation: Alt+click an element that carries a "vi" attribute (its visual rect) to give it a label;
// an empty label removes the element's label. Labels are posted to <context-path>/api/annotate.
(function () {
    var conf = window.__scent_preload__ || {contextPath: "", authToken: "", url: window.location.href};

    function send(vi, label) {
        var body = {authToken: conf.authToken, url: conf.url, annotations: [{vi: vi, label: label}]};
        return fetch(conf.contextPath + "/api/annotate", {
            method: "POST",
            headers: {"Content-Type": "application/json"},
            body: JSON.stringify(body)
        }).then(function (r) { return r.json(); });
    }

    document.addEventListener("click", function (event) {
        if (!event.altKey) return;
        var element = event.target.closest("[vi]");
        if (!element) return;
        event.preventDefault();
        event.stopPropagation();
        var vi = element.getAttribute("vi");
        var label = window.prompt("Label of " + element.tagName.toLowerCase() + " [" + vi + "]", element.getAttribute("data-label") || "");
        if (label === null) return;
        send(vi, label.trim()).then(function (labels) {
            element.setAttribute("data-label", labels[vi] || "");
            element.style.outline = labels[vi] ? "2px solid #1e9fff" : "";
            layui.layer.msg(labels[vi] ? "Labeled " + labels[vi] : "Label removed");
        }).catch(function (e) { layui.layer.msg("Failed: " + e); });
    }, true);
})();
