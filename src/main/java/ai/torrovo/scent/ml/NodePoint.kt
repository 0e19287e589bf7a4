/*
 * A feature vector tied to the DOM node it describes. When clone is false, the vector wraps the
 * given array, so later changes to either one show in both.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.RealVector
import org.jsoup.nodes.Node

open class NodePoint(
        val node: Node, point: DoubleArray, clone: Boolean = false
) : ArrayRealVector(point, clone) {
    constructor(node: Node, point: ArrayRealVector, clone: Boolean = false) : this(node, point.dataRef, clone)

    val unmodifiedFeatures: RealVector get() = node.extension.features

    var centroidDistance = -1.0

    /**
     * Equality and hash depend only on the node, so points with different data for the same node
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is NodePoint && other.node === node
    }

    override fun hashCode(): Int {
        return node.hashCode()
    }
}
