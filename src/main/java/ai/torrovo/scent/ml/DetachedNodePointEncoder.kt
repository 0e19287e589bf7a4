/*
 * Builds detached points by copying each node's extension feature vector, which must be an
 * ArrayRealVector or the cast fails; the list overload encodes nodes in order.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.apache.commons.math3.linear.ArrayRealVector
import org.jsoup.nodes.Node

open class DetachedNodePointEncoder(
        val dimension: Int = FeatureRegistry.featureNames.size
) {

    open fun encode(node: Node): DetachedNodePoint {
        return DetachedNodePoint(node.extension.features as ArrayRealVector, true)
    }

    open fun encode(nodes: List<Node>): ArrayList<DetachedNodePoint> {
        return nodes.mapTo(ArrayList(nodes.size)) { encode(it) }
    }
}
