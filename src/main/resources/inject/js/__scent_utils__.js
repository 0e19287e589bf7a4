// Scent's helpers, run in every page before the page's own scripts. A top-level class is reached by its name but is
// no property of window, so it is not among the keys of window.
class __scent_utils__ {
    /** the trimmed text of the first element that matches the selector, or "" */
    static firstText(selector) {
        const element = document.querySelector(selector);
        return element ? element.textContent.trim() : "";
    }

    static add(a, b) {
        return a + b;
    }
}
