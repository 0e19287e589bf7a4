/*
 * calcAnchorHeights returns a new, empty Frequency of Int for any node, and the node is never
 * read.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.common.Frequency
import org.jsoup.nodes.Node

private object AnchorHeights: (Node) -> Frequency<Int> {
    override fun invoke(element: Node) = Frequency<Int>()
}

fun Node.calcAnchorHeights() = AnchorHeights(this)
