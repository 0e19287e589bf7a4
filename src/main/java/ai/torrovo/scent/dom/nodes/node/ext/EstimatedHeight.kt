package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.height
import org.jsoup.nodes.Node

/**
 * The node's own height, or the best frame's height if the node has none
 * */
private object EstimatedHeight: (Node) -> Int {
    override fun invoke(node: Node): Int {
        // A zero height falls back to the best frame's height, and with no frame the result is 0.
        return if (node.height != 0) node.height
        else node.bestFrame?.height ?: 0
    }
}

fun Node.calcEstimatedHeight() = EstimatedHeight(this)
