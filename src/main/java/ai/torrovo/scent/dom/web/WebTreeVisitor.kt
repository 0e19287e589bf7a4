/*
 * Mirrors a DOM walk as WebNodes under dest: head adds a child and descends into it, while tail
 * climbs back, so calls must pair.
 */
package ai.torrovo.scent.dom.web

import ai.torrovo.scent.common.web.GeoAnchor

class WebTreeVisitor(
    val dest: WebNode
): DOMVisitor {
    var current = dest

    override fun head(node: DOMNode, depth: Int) {
        val category = WebNode(GeoAnchor(node.href, node.name), current)
        current.children.add(category)
        current = category
    }

    override fun tail(node: DOMNode, depth: Int) {
        current = current.parentNode!!
    }
}
