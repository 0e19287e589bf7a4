/*
 * Counts the nodes named td that count visits from a table node, where the inner it is each
 * visited node; non-tables give 0.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.count
import ai.torrovo.pulsar.dom.nodes.node.ext.isTable
import org.jsoup.nodes.Node

private object NodeExtNumTableCells: (Node)->Int {
    override fun invoke(it: Node): Int {
        return when {
            !it.isTable -> 0
            else -> it.count { it.nodeName() == "td" }
        }
    }
}

fun Node.calcNumTableCells() = NodeExtNumTableCells(this)
