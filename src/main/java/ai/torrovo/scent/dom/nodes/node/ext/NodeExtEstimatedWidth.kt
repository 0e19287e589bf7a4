/*
 * Estimates a node's width: its own width if nonzero, otherwise its bestFrame's width, or 0 when
 * there is none.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.width
import org.jsoup.nodes.Node

private object NodeExtEstimatedWidth: (Node)->Int {
    override fun invoke(it: Node): Int {
        return when {
            it.width != 0 -> it.width
            else -> it.bestFrame?.width ?: 0
        }
    }
}

fun Node.calcEstimatedWidth() = NodeExtEstimatedWidth(this)
