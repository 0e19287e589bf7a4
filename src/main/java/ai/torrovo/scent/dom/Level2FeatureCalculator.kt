/*
 * Walks the document once in post-order, so every node is handled after all of its children. Each
 * node's Subtree is built by merging its children's Subtrees, then adding the node itself if it is
 * a non-blank text, an image or an anchor. setFeatures and setBoxFeatures turn those sums into the
 * node's features. The map of pending Subtrees is the only state shared between nodes.
 * installFeatureCalculators registers the features and installs the calculator.
 */
package ai.torrovo.scent.dom

import ai.torrovo.pulsar.dom.features.FeatureCalculator
import ai.torrovo.pulsar.dom.features.FeatureCalculatorFactory
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.isImage
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.setFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.scent.dom.features.defined.*
import ai.torrovo.scent.dom.nodes.node.ext.isLargeAnchorImage
import ai.torrovo.scent.dom.nodes.node.ext.isLargeImage
import ai.torrovo.scent.dom.nodes.node.ext.isMediumAnchorImage
import ai.torrovo.scent.dom.nodes.node.ext.isMediumImage
import ai.torrovo.scent.dom.nodes.node.ext.isSmallAnchorImage
import ai.torrovo.scent.dom.nodes.node.ext.isSmallImage
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchorImage
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor
import java.util.IdentityHashMap

/**
 * Calculates scent's own features ([FF]) after the core's: the position of a node relative to its
 * parent, its own texts, children and descendants, the sizes of the texts, anchors and images under
 * it and the images by size. The nominal features, the tile and frequency features and the page id
 * are set by the corpus analysis and left 0 here.
 * */
class Level2FeatureCalculator : FeatureCalculator {
    /** Sums over a subtree */
    private class Box {
        /**
         * The number of nodes added; maxW and maxH keep the largest box, sumW and sumH the totals
         * the averages are derived from.
         */
        var count = 0
        var maxW = 0
        var sumW = 0
        var maxH = 0
        var sumH = 0

        fun add(node: Node) {
            ++count
            maxW = maxOf(maxW, node.width); sumW += node.width
            maxH = maxOf(maxH, node.height); sumH += node.height
        }

        /**
         * Merges a child's box: counts and sums add up, while maxima take the larger value.
         */
        fun add(b: Box) {
            count += b.count
            maxW = maxOf(maxW, b.maxW); sumW += b.sumW
            maxH = maxOf(maxH, b.maxH); sumH += b.sumH
        }
    }

    private class Subtree {
        val texts = Box()
        val anchors = Box()
        val images = Box()
        var maxChars = 0
        var chars = 0
        var descendants = 0
        /**
         * One counter per image class, in the order of the seven checks in tail and the seven keys
         * in setFeatures; the three lists must stay aligned.
         */
        val imageClasses = IntArray(7)

        fun add(s: Subtree) {
            texts.add(s.texts); anchors.add(s.anchors); images.add(s.images)
            maxChars = maxOf(maxChars, s.maxChars)
            chars += s.chars
            // Each child counts itself plus its own descendants, text nodes included, so a div
            // holding one p with one text node has 2 descendants.
            descendants += 1 + s.descendants
            s.imageClasses.forEachIndexed { i, n -> imageClasses[i] += n }
        }
    }

    override fun calculate(document: Document) {
        // Keyed by identity, so nodes that compare equal still get separate entries.
        val subtrees = IdentityHashMap<Node, Subtree>()
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {}

            override fun tail(node: Node, depth: Int) {
                val s = Subtree()
                // A child's tail has already run, so its Subtree is in the map; removing it leaves
                // the map holding only nodes whose parent is not done yet.
                node.childNodes().forEach { s.add(subtrees.remove(it)!!) }
                // The branches exclude each other: an image inside an anchor counts as an image at
                // its own node, the anchor at the anchor node, and both reach every ancestor.
                if (node is TextNode) {
                    val n = node.cleanText.length
                    // A blank text adds nothing to the text box or to the char counts.
                    if (n > 0) {
                        s.texts.add(node)
                        s.maxChars = n
                        s.chars = n
                    }
                } else if (node.isImage) {
                    s.images.add(node)
                    listOf(node.isSmallImage(), node.isMediumImage(), node.isLargeImage(), node.isAnchorImage,
                        node.isSmallAnchorImage(), node.isMediumAnchorImage(), node.isLargeAnchorImage())
                        .forEachIndexed { i, b -> if (b) ++s.imageClasses[i] }
                } else if (node.isAnchor) {
                    s.anchors.add(node)
                }
                subtrees[node] = s
                setFeatures(node, s)
            }
        }, document)
    }

    private fun setFeatures(node: Node, s: Subtree) {
        val parent = node.parent()
        // The document root has no parent, so it gets no relative position features.
        if (parent != null) {
            node.setFeature(RTOP, node.top - parent.top)
            node.setFeature(RLEFT, node.left - parent.left)
            node.setFeature(RSEQ, node.sequence - parent.sequence)
        }

        // Only the direct text children count: lengths 4, 0 and 6 give OCH 10 and OTN 2.
        val ownTexts = node.childNodes().filterIsInstance<TextNode>().map { it.cleanText.length }.filter { it > 0 }
        node.setFeature(OCH, ownTexts.sum())
        node.setFeature(OTN, ownTexts.size)
        // The number of grandchild elements, that is, the child elements of each child element,
        // summed.
        node.setFeature(G, (node as? Element)?.children()?.sumOf { it.childrenSize() } ?: 0)
        node.setFeature(D, s.descendants)

        node.setFeature(CHM, s.maxChars)
        // The average length of the non-blank texts in the subtree: texts of 3 and 7 chars give
        // 5.0, and no texts give 0.0.
        node.setFeature(CHA, if (s.texts.count > 0) 1.0 * s.chars / s.texts.count else 0.0)

        arrayOf(SIMG, MIMG, LIMG, AIMG, SAIMG, MAIMG, LAIMG).forEachIndexed { i, key -> node.setFeature(key, s.imageClasses[i]) }

        setBoxFeatures(node, s.texts, TMW, TAW, TMH, TAH, TTW, TTH)
        setBoxFeatures(node, s.anchors, AMW, AAW, AMH, AAH, ATW, ATH)
        setBoxFeatures(node, s.images, IMW, IAW, IMH, IAH, ITW, ITH)
    }

    /**
     * Images of 100x50 and 200x30 give maxima 200 and 50, averages 150.0 and 40.0 and totals 300
     * and 80; an empty box gives zeros.
     */
    private fun setBoxFeatures(node: Node, b: Box, mw: Int, aw: Int, mh: Int, ah: Int, tw: Int, th: Int) {
        node.setFeature(mw, b.maxW)
        node.setFeature(mh, b.maxH)
        node.setFeature(aw, if (b.count > 0) 1.0 * b.sumW / b.count else 0.0)
        node.setFeature(ah, if (b.count > 0) 1.0 * b.sumH / b.count else 0.0)
        node.setFeature(tw, b.sumW)
        node.setFeature(th, b.sumH)
    }

    companion object {
        /**
         * Registers the features of [FF] after the core's and adds this calculator after the core's.
         * Calling it again changes nothing.
         * */
        @Synchronized
        fun installFeatureCalculators() {
            // The features are registered before the calculator that sets them is installed.
            FeatureRegistry.register(FF.values().map { it.toFeature() })
            FeatureCalculatorFactory.install(Level2FeatureCalculator())
        }
    }
}
