/*
 * Fills a fresh feature vector for each node of a document in one depth-first pass. On entering a
 * node it records the box, depth, pre-order sequence and sibling and child counts. On leaving it,
 * once every child node is finished, it sums the children's tallies into the node and derives the
 * per-area entry. Boxes come from attributes the browser wrote, and text nodes read theirs from
 * their parent.
 */
package ai.torrovo.pulsar.dom.features

import ai.torrovo.pulsar.dom.features.defined.*
import ai.torrovo.pulsar.dom.nodes.DOMRect
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.nodes.node.ext.getFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.unitArea
import org.apache.commons.math3.linear.ArrayRealVector
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

/**
 * Calculates the primary features of each node: its box from the `vi` attribute a browser writes
 * ("left top width height"; a text node's box is in its parent's `tv<index>`), the counts of
 * characters, text nodes, images and anchors under it, its siblings, children, depth and sequence.
 * */
class BasicFeatureCalculator : FeatureCalculator {
    override fun calculate(document: Document) {
        val dimension = FeatureRegistry.dimension
        val body = document.body()
        val unitArea = document.unitArea
        // Incremented in pre-order, so the document node itself gets 0 and every node gets a
        // higher number than its ancestors.
        var sequence = 0

        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                val ext = node.extension
                // A new vector replaces any features the node had before this pass.
                ext.features = ArrayRealVector(dimension)
                ext.ownerBody = body
                ext.immutableText = when (node) {
                    is TextNode -> node.cleanText
                    is Element -> node.ownText()
                    else -> ""
                }

                val f = ext.features
                val rect = parseRect(node)
                f.setEntry(TOP, rect.top)
                f.setEntry(LEFT, rect.left)
                f.setEntry(WIDTH, rect.width)
                f.setEntry(HEIGHT, rect.height)
                f.setEntry(DEP, depth.toDouble())
                f.setEntry(SEQ, (sequence++).toDouble())
                val parent = node.parent()
                if (node is Element) {
                    f.setEntry(C, node.childrenSize().toDouble())
                    // Elements count only element siblings, themselves excluded; an element with
                    // no element parent gets 0.
                    f.setEntry(SIB, ((parent as? Element)?.childrenSize()?.minus(1) ?: 0).toDouble())
                } else {
                    // Other nodes count all of the parent's child nodes except themselves; a node
                    // with no parent gets 0.
                    f.setEntry(SIB, ((parent?.childNodeSize() ?: 1) - 1).toDouble())
                }
            }

            override fun tail(node: Node, depth: Int) {
                val f = node.extension.features
                if (node is TextNode) {
                    val n = node.cleanText.length
                    f.setEntry(CH, n.toDouble())
                    f.setEntry(TN, if (n > 0) 1.0 else 0.0)
                } else if (node is Element) {
                    var ch = 0.0
                    var tn = 0.0
                    // img and a elements start their own tally at 1, then add their children's
                    // tallies.
                    var img = if (node.tagName() == "img") 1.0 else 0.0
                    var a = if (node.tagName() == "a") 1.0 else 0.0
                    // Tail runs after every child's tail, so child values are final here;
                    // cleanText lengths 3 and 4 under one element sum to 7.
                    node.childNodes().forEach {
                        ch += it.getFeature(CH)
                        tn += it.getFeature(TN)
                        img += it.getFeature(IMG)
                        a += it.getFeature(A)
                    }
                    f.setEntry(CH, ch)
                    f.setEntry(TN, tn)
                    f.setEntry(IMG, img)
                    f.setEntry(A, a)
                }

                // characters per unit area
                val area = f.getEntry(WIDTH) * f.getEntry(HEIGHT)
                // For example, a 100 by 20 box whose summed entry is 50, with unitArea 100, gives
                // 50 * 100 / 2000 = 2.5.
                f.setEntry(DNS, if (area > 0) f.getEntry(CH) * unitArea / area else 0.0)
            }
        }, document)
    }

    /**
     * Text nodes read the parent's tv attribute named by their sibling index, e.g. tv2 for the
     * third child node.
     */
    private fun parseRect(node: Node): DOMRect {
        return when (node) {
            is Element -> DOMRect.parseDOMRect(node.attr("vi"))
            is TextNode -> DOMRect.parseDOMRect(node.parent()?.attr("tv" + node.siblingIndex()))
            else -> DOMRect()
        }
    }
}
