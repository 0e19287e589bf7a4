/*
 * calcChildrenWidths reads the element children of the node's bestElement. It adds the width of
 * each visible child to a new Frequency of Int and returns it.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.isVisible
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import org.jsoup.nodes.Node

/**
 * Frequency of the widths of the visible children of the best element
 * */
private object ChildrenWidths: (Node) -> Frequency<Int> {
    override fun invoke(node: Node): Frequency<Int> {
        return Frequency<Int>().also { map ->
            node.bestElement.children().mapNotNullTo(map) {
                // A hidden child maps to null, which mapNotNullTo drops. With no visible children,
                // the Frequency is returned empty, and text nodes never count because children()
                // yields only elements.
                if (it.isVisible) it.width else null
            }
        }
    }
}

fun Node.calcChildrenWidths() = ChildrenWidths(this)
