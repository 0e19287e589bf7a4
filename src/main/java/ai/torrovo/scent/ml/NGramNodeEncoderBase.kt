/*
 * Turns DOM nodes into feature points, adding consecutive points per node in a fixed order: the
 * node, its parent, the parent's previous sibling and the parent's next sibling. options.nGram
 * chooses how many are added, up to four. Each point in a node's run holds that same node. Text
 * nodes take the same path as other nodes.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

open class NGramNodeEncoderBase(
    options: EncodeOptions,
    dimension: Int = FeatureRegistry.featureNames.size
) : NodePointEncoder(options, dimension) {

    override fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        if (nodes.isEmpty()) {
            return ArrayList()
        }

        val nGram = options.nGram
        // The capacity assumes nGram points per node; with nGram above 4, each node still yields
        // only four.
        val points = ArrayList<NodePoint>(nGram * nodes.size)

        for (node in nodes) {
            if (node is TextNode) {
                encodeTextNode(node, points)
            } else {
                encodeNode(node, points)
            }
        }

        return points
    }

    private fun encodeNode(node: Node, points: MutableList<NodePoint>) {
        val curr = featuresOrEmpty(node)

        val point = NodePoint(node, curr, true)
        points.add(point)
        addLabel(node)

        val nGram = options.nGram
        val parent = node.parent()

        if (nGram > 1) {
            val par = featuresOrEmpty(parent)
            points.add(NodePoint(node, par, true))
        }
        if (nGram > 2) {
            // For a node without a parent, null is passed here and for the next sibling.
            val prev = featuresOrEmpty(parent?.previousSibling())
            points.add(NodePoint(node, prev, true))
        }
        if (nGram > 3) {
            val next = featuresOrEmpty(parent?.nextSibling())
            points.add(NodePoint(node, next, true))
        }
    }

    private fun encodeTextNode(node: TextNode, points: MutableList<NodePoint>) {
        encodeNode(node, points)
    }
}
