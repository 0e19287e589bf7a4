package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.top
import org.jsoup.nodes.Node

/**
 * The node's own top, or the best frame's top if the node has none
 * */
private object EstimatedTop: (Node) -> Int {
    override fun invoke(node: Node): Int {
        // When top is 0 the best frame's top is used, and without a frame it is 0.
        return if (node.top != 0) node.top
        else node.bestFrame?.top ?: 0
    }
}

fun Node.calcEstimatedTop() = EstimatedTop(this)
