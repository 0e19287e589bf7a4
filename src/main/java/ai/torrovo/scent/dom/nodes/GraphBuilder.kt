package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.isRegularImage
import ai.torrovo.pulsar.dom.nodes.node.ext.isRegularText
import ai.torrovo.pulsar.dom.nodes.node.ext.isVisible
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import ai.torrovo.scent.dom.nodes.node.ext.bestFrame
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * Builds the geometric graph of the boxes under [rootNode].
 *
 * By default the boxes are those of the tiles (texts and images), a text counted by its element
 * ([contractTextNodes]). [leafOnly] takes the visible elements with no child element instead and
 * [blockOnly] the visible block elements; [contractLeafNodes] replaces a tile by the leaf element
 * holding it and [analyzeReferredNode] by its best frame, the ancestor framing it alone. With
 * [adjust], boxes are added from the top-left one on, so the graph's source is the top-left corner.
 * */
class GraphBuilder(
    val rootNode: Element,
    val adjust: Boolean = true,
    val leafOnly: Boolean = false,
    val blockOnly: Boolean = false,
    val analyzeReferredNode: Boolean = false,
    val contractTextNodes: Boolean = true,
    val contractLeafNodes: Boolean = false
) {
    fun build(): DirectedGeometricGraph {
        val nodes = LinkedHashSet<Node>()
        rootNode.forEach(true) { node -> select(node)?.let { nodes.add(it) } }

        val graph = DirectedGeometricGraph()
        val ordered = if (adjust) nodes.sortedWith(compareBy<Node> { it.y }.thenBy { it.x }) else nodes.toList()
        ordered.forEach { graph.addRectangle(it) }
        return graph
    }

    private fun select(node: Node): Node? {
        if (!node.isVisible) {
            return null
        }

        return when {
            leafOnly -> node.takeIf { it is Element && it.childrenSize() == 0 }
            blockOnly -> node.takeIf { it is Element && it.isBlock }
            node.isRegularText || node.isRegularImage -> referredNode(node)
            else -> null
        }
    }

    private fun referredNode(tile: Node): Node {
        var node = if (contractTextNodes && tile.isRegularText) tile.bestElement else tile
        if (contractLeafNodes) {
            node = generateSequence(node.bestElement) { it.parent() }.firstOrNull { it.childrenSize() == 0 } ?: node
        }
        if (analyzeReferredNode) {
            node = node.bestFrame ?: node
        }
        return node
    }
}
