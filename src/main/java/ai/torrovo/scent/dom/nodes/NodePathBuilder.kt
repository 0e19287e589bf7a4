/*
 * pathOf climbs from a node's element to a base element or to the body, writing one tag:nth-child
 * step per level. relativePath uses the owner component as the base, and componentPath builds the
 * component's path from the body.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.scent.dom.nodes.node.ext.ownerComponent
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Builds the path of a node: from its owner component if it has one, else from the body.
 * */
class NodePathBuilder(val node: Node) {
    /**
     * A node that is its own owner component gets no base, so its path starts at the body.
     */
    private val component: Element? = node.ownerComponent?.takeIf { it !== node }

    val relativePath: String get() = pathOf(node, component)

    val componentPath: NodePath? get() = component?.let { NodePath(pathOf(it, null)) }

    private fun pathOf(target: Node, base: Element?): String {
        val element = if (target is Element) target else target.parent() as? Element ?: return ""
        val steps = mutableListOf<String>()
        var e: Element? = element
        while (e != null && e !== base && e.tagName() != "body" && e.tagName() != "html" && e.tagName() != "#root") {
            steps.add(0, "${e.tagName()}:nth-child(${e.elementSiblingIndex() + 1})")
            e = e.parent()
        }
        steps.add(0, if (base != null) ":root" else "body")
        val path = steps.joinToString(" > ")
        // The third child node of the second li under the body's first ul gives body >
        // ul:nth-child(1) > li:nth-child(2) > n:eq(2).
        return if (target is TextNode) path + NodePath.TEXT_NODE_STEP + target.siblingIndex() + ")" else path
    }
}
