/*
 * Walks the elements of a jsoup subtree for an ElementVisitor, skipping text and other nodes, and
 * ends the whole walk as soon as the visitor calls stop. A lambda form walks every element without
 * stopping.
 */
package ai.torrovo.pulsar.dom.select

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeTraversor

object ElementTraversor {
    /**
     * Walks the elements under [root], root included, until the visitor stops.
     * */
    fun traverse(visitor: ElementVisitor, root: Element) {
        NodeTraversor.filter(object : NodeFilter {
            override fun head(node: Node, depth: Int): NodeFilter.FilterResult {
                if (node is Element) visitor.head(node, depth)
                // Checked after head, so a visitor that stops in head ends the walk before any
                // child, or its own tail, is visited.
                return if (visitor.isStopped()) NodeFilter.FilterResult.STOP else NodeFilter.FilterResult.CONTINUE
            }

            override fun tail(node: Node, depth: Int): NodeFilter.FilterResult {
                // No tail runs once stopped, even for elements whose head already ran.
                if (node is Element && !visitor.isStopped()) visitor.tail(node, depth)
                return if (visitor.isStopped()) NodeFilter.FilterResult.STOP else NodeFilter.FilterResult.CONTINUE
            }
        }, root)
    }

    /**
     * Calls [action] on each element under [root], root included.
     * */
    fun traverse(root: Element, action: (Element) -> Unit) {
        NodeTraversor.traverse({ node, _ -> if (node is Element) action(node) }, root)
    }
}
