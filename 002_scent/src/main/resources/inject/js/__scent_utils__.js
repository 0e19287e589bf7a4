// Scent's helpers, run in every page before the page's own scripts.
function __scent_utils__() {}

/** the trimmed text of the first element that matches the selector, or "" */
__scent_utils__.firstText = function (selector) {
    const element = document.querySelector(selector);
    return element ? element.textContent.trim() : "";
};
