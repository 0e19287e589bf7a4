/*
 * Returns a new, empty Frequency<Int> for every node without reading it, also through
 * calcMediumImageWidths.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.common.Frequency
import org.jsoup.nodes.Node

private object NodeExtMediumImageWidths: (Node)->Frequency<Int> {
    override fun invoke(it: Node): Frequency<Int> {
        return Frequency()
    }
}

fun Node.calcMediumImageWidths() = NodeExtMediumImageWidths(this)
