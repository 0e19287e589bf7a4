/*
 * Turns layout strings stored on nodes into DOMRect or AWT Rectangle values and matches labelled
 * rectangles against a FeaturedDocument's nodes. An element's box comes from its "vi" attribute. A
 * text node's box comes from a parent attribute named by a prefix plus the node's sibling index.
 * annotateNodes records matches in the "L" attribute and as an ML label, and clearAnnotations
 * removes the "L" attributes and the ML_LABEL_TIME variable.
 */
package ai.torrovo.scent.dom.utils

import ai.torrovo.pulsar.common.math.vectors.isEmpty
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.DOMRect
import ai.torrovo.pulsar.dom.nodes.node.ext.addMlLabel
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.removeVariable
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import java.awt.Rectangle
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object DOMUtils {
    val ML_LABEL_TIME = "ML_LABEL_TIME"

    fun getRectangle(vi: String): Rectangle {
        val r = DOMRect.parseDOMRect(vi)
        // Each coordinate is rounded on its own, so a left of 10.4 becomes 10 and a width of 20.5
        // becomes 21.
        return Rectangle(r.left.roundToInt(), r.top.roundToInt(), r.width.roundToInt(), r.height.roundToInt())
    }

    fun getDOMRect(node: Node): DOMRect {
        return DOMRect(node.x, node.y, node.width, node.height)
    }

    fun parseDOMRect(node: Node): DOMRect {
        return if (node is TextNode) {
            parseDOMRect("tv", node)
        } else {
            DOMRect.parseDOMRect(node.attr("vi"))
        }
    }

    fun parseDOMRect(attrKey: String, node: TextNode): DOMRect {
        val parent = node.parent()
        val i = node.siblingIndex()
        // siblingIndex counts every child node, not only text nodes, so the third child reads
        // "tv2". A detached text node has no parent and throws here.
        val tv = parent!!.attr(attrKey + i)
        return DOMRect.parseDOMRect(tv)
    }

    /**
     * All four differences must be strictly below e: with 0.99, lefts of 10.0 and 10.9 match, but
     * 10.0 and 11.0 do not.
     */
    fun equals(rect: DOMRect, rect2: DOMRect, e: Double = 0.99): Boolean {
        return abs(rect.left - rect2.left) < e && abs(rect.top - rect2.top) < e &&
                abs(rect.width - rect2.width) < e && abs(rect.height - rect2.height) < e
    }

    /**
     * Annotate the nodes which have features:
     *  - remove the node's L attribute
     *  - if the node's viewport rectangle matches one in annotations, copy its label to the node
     * */
    fun annotateNodes(document: FeaturedDocument, annotations: Map<String, String>?) {
        annotations ?: return
        if (annotations.isEmpty()) {
            return
        }

        document.forEach { node ->
            val features = node.extension.features
            if (features.isEmpty()) {
                return@forEach
            }

            // Clearing first drops a stale label even when no annotation matches. When several
            // annotations match, "L" keeps the last one in the map's iteration order.
            node.removeAttr("L")

            annotations.forEach { (vi, label) ->
            val isValidVI = vi.isNotBlank() && vi != "0 0 0 0"
                    if (isValidVI) {
                        if (!label.isNullOrBlank()) {
                            val r1 = DOMRect.parseDOMRect(vi)
                            val r2 = parseDOMRect(node)
                            // A tolerance of 1.0 accepts rectangles whose edges and sizes each
                            // differ by less than one unit.
                            if (equals(r1, r2, 1.0)) {
                                node.addMlLabel(label)
                                node.attr("L", label)
                            }
                        }
                    }
                }
            }
    }

    fun clearAnnotations(document: FeaturedDocument) {
        // Unlike annotateNodes, this visits every node, including those without features.
        document.document.removeVariable(ML_LABEL_TIME)
        document.forEach { node -> node.removeAttr("L") }
    }
}
