/*
 * Turns DOM nodes into a SimpleDataFrame. Every entry point narrows its input to a list of nodes:
 * documents become root elements, each root is walked keeping the nodes the filter accepts, and
 * the kept nodes go to a BasicNGramNodeEncoderV112x built from the options. Each root must have
 * its features computed beforehand.
 */
package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.normalizedURI
import ai.torrovo.scent.ml.BasicNGramNodeEncoderV112x
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.data.SimpleDataFrame
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

class DomNodesEncoder {
    private val logger = getLogger(this)

    fun encodeNodes(document: FeaturedDocument, options: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        return encodeNodes(document.document as Element, options, filter)
    }

    fun encodeNodes(rootElement: Element, options: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        // If the root's features have not been computed, require throws IllegalArgumentException
        // before any traversal.
        require(rootElement.extension.features.dimension > 0) { "The document's feature should be calculated." }

        val nodes = ArrayList<Node>()
        // The walk is pre-order, so nodes keep document order, and the root itself is kept when
        // the filter accepts it.
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                if (filter(node)) {
                    nodes.add(node)
                }
            }
        }, rootElement)

        return encodeNodes(nodes, options)
    }

    fun encodeNodes(nodes: List<Node>, options: EncodeOptions): SimpleDataFrame {
        // An empty node list yields an empty frame without building an encoder.
        if (nodes.isEmpty()) {
            return SimpleDataFrame.emptyDataFrame()
        }

        val encoder = BasicNGramNodeEncoderV112x(options = options)
        val data = encoder.encode(nodes)
        return SimpleDataFrame(encoder.schema, options, data)
    }

    fun encodeNodes(documents: Iterable<FeaturedDocument>, options: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        val elements = documents.map { it.document }
        return encodeForElements(elements, options, filter)
    }

    fun encodeForElements(rootElements: Iterable<Element>, options: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        var df = SimpleDataFrame.emptyDataFrame()
        val iter = rootElements.iterator()

        // The first root seeds the frame and later roots are appended to it; with no roots, the
        // empty frame is returned.
        if (iter.hasNext()) {
            df = encodeNodes(iter.next(), options, filter)
            var i = 0
            iter.forEachRemaining {
                // i counts only the roots after the first, so the log fires at i = 100, 200, and
                // so on, which is the 101st and 201st root overall.
                if (++i % 100 == 0) {
                    logger.info("Encoding {}-th document | {}", i, it.ownerDocument()?.normalizedURI)
                }
                df.addLast(encodeNodes(it, options, filter))

                // With autoSave, the frame is exported after each appended root rather than once
                // at the end.
                if (options.autoSave) {
                    df.export()
                }
            }

        }

        return df
    }
}
