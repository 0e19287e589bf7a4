/*
 * Takes the square root of a node's area with FastMath, so an area of 400 gives 20.0; calcSqrtArea
 * calls it.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.area
import org.apache.commons.math3.util.FastMath
import org.jsoup.nodes.Node

private object NodeExtSqrtArea: (Node)->Double {
    override fun invoke(it: Node): Double {
        return FastMath.sqrt(it.area.toDouble())
    }
}

fun Node.calcSqrtArea() = NodeExtSqrtArea(this)
