/*
 * Turns DOM nodes into NodePoints by reading the feature vector stored on each node's extension,
 * and uses a zero vector when no vector of the expected size is there. Each node passed through
 * encode also adds its joined ML labels to calculatedLabels, so those counts cover every encoded
 * node.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.mlLabels
import org.apache.commons.math3.linear.ArrayRealVector
import org.jsoup.nodes.Node

open class NodePointEncoder(
    val options: EncodeOptions,
    val dimension: Int = FeatureRegistry.featureNames.size
) {
    var schema = Schema()
        protected set

    val calculatedLabels = Frequency<String>()

    /**
     * A getter, so each access builds a new all-zero vector instead of sharing one instance.
     */
    val emptyVector get() = ArrayRealVector(dimension)

    fun features(node: Node?): ArrayRealVector? {
        // A node whose features were never calculated (e.g. a blank text node) has an empty vector: none
        return (node?.extension?.features as? ArrayRealVector)?.takeIf { it.dimension == dimension }
    }

    fun featuresOrEmpty(node: Node?): ArrayRealVector {
        return features(node) ?: emptyVector
    }

    open fun addLabel(node: Node) {
        calculatedLabels.add(node.mlLabels.joinToString())
    }

    open fun encode(node: Node): NodePoint {
        addLabel(node)
        return NodePoint(node, featuresOrEmpty(node), true)
    }

    open fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        return nodes.mapTo(ArrayList(nodes.size)) {
            encode(it)
        }
    }
}
