/*
 * Turns jsoup text nodes into TextPoints by reading the feature vector stored on each node's
 * extension. When none is attached, it falls back to a zero vector of the encoder's dimension. The
 * owning document's normalized URI becomes the point's url.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.normalizedURI

import org.apache.commons.math3.linear.ArrayRealVector
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * <p>
 * Encode [TextNode]s to [TextPoint]s
 * </p>
 * */
open class TextNodeEncoder(
        val options: EncodeOptions,
        val dimension: Int = FeatureRegistry.featureNames.size
) {
    var schema = Schema()
        protected set

    /**
     * Generate an empty feature vector of the encoder's dimension
     * */
    val emptyVector: ArrayRealVector
        get() = ArrayRealVector(dimension)

    fun features(node: Node?): ArrayRealVector? {
        return node?.extension?.features as? ArrayRealVector
    }

    fun featuresOrEmpty(node: Node?): ArrayRealVector {
        return features(node) ?: emptyVector
    }

    open fun encode(node: TextNode, label: String = ""): TextPoint {
        val url = node.ownerDocument()?.normalizedURI ?: ""
        // Passing clone=true gives the point its own copy of the features, so transforming the
        // point leaves the node's stored vector unchanged.
        return TextPoint(label, featuresOrEmpty(node).dataRef, node.text(), url, true)
    }

    open fun encode(nodes: List<TextNode>): ArrayList<TextPoint> {
        return nodes.mapTo(arrayListOf()) { encode(it) }
    }
}
