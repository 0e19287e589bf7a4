package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import kotlin.math.abs
import org.jsoup.nodes.Node

/**
 * The distance between the element and the middle line of the screen
 * */
private object NodeExtMidlineDistance: (Node)->Int {
    override fun invoke(it: Node): Int {
        // Measured from the left edge. For example, left 300 with center x 640 gives 340.
        return abs(it.left - it.ownerDocument.screenCenter.x)
    }
}
