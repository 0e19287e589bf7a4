package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.left
import org.jsoup.nodes.Node

/**
 * The node's own left, or the best frame's left if the node has none
 * */
private object EstimatedLeft: (Node) -> Int {
    override fun invoke(node: Node): Int {
        // A zero left is replaced by the best frame's left, or stays 0.
        return if (node.left != 0) node.left
        else node.bestFrame?.left ?: 0
    }
}

fun Node.calcEstimatedLeft() = EstimatedLeft(this)
