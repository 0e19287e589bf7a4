// Pulsar's helpers, run in every page before the page's own scripts. A top-level class is reached by its name but is
// no property of window, and the document helper is a property of Document.prototype, so neither is among the keys
// of window or document.

/** walks the nodes under a root, the root first, in document order, calling visitor.head(node, depth) on each */
class __pulsar_NodeTraversor {
    constructor(visitor) {
        this.visitor = visitor;
    }

    traverse(root, depth = 0) {
        this.visitor.head(root, depth);
        root.childNodes.forEach(child => this.traverse(child, depth + 1));
    }
}

/**
 * Writes the box of each node where the parser reads the layout: `vi="left top width height"` on an element, and
 * `tv<i>` on the parent for its i-th child node when that is text. Coordinates are relative to the document.
 */
class __pulsar_NodeFeatureCalculator {
    head(node, depth) {
        if (node.nodeType === Node.ELEMENT_NODE) {
            document.__pulsar_setAttributeIfNotBlank(node, "vi", __pulsar_utils__.formatRect(node.getBoundingClientRect()));
        } else if (node.nodeType === Node.TEXT_NODE && node.parentElement) {
            const range = document.createRange();
            range.selectNode(node);
            const index = Array.prototype.indexOf.call(node.parentNode.childNodes, node);
            document.__pulsar_setAttributeIfNotBlank(node.parentElement, "tv" + index, __pulsar_utils__.formatRect(range.getBoundingClientRect()));
        }
    }
}

class __pulsar_utils__ {
    /** writes the boxes of all the nodes of the document */
    static compute() {
        new __pulsar_NodeTraversor(new __pulsar_NodeFeatureCalculator()).traverse(document.body);
    }

    static formatRect(rect) {
        return [rect.left + window.scrollX, rect.top + window.scrollY, rect.width, rect.height].map(Math.round).join(" ");
    }
}

/** sets the attribute unless the value is blank */
Object.defineProperty(Document.prototype, "__pulsar_setAttributeIfNotBlank", {
    value: function (element, name, value) {
        if (value != null && String(value).trim() !== "") {
            element.setAttribute(name, value);
        }
    }
});
