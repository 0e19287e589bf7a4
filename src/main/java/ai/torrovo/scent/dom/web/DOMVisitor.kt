package ai.torrovo.scent.dom.web

/**
 * A node of a navigation tree: a link and its name.
 * */
class DOMNode(val href: String, val name: String)

/**
 * Visits a navigation tree: [head] when entering a node, [tail] when leaving it.
 * */
interface DOMVisitor {
    fun head(node: DOMNode, depth: Int)

    fun tail(node: DOMNode, depth: Int)
}
