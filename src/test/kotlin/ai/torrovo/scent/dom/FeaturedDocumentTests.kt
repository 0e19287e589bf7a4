package ai.torrovo.scent.dom

import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.features.defined.DNS
import ai.torrovo.pulsar.dom.nodes.node.ext.*
import ai.torrovo.scent.dom.features.defined.*
import org.jsoup.nodes.TextNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * A page whose elements carry `vi` boxes (and text nodes `tv<i>` boxes on their parents) is parsed
 * into a featured document; every node reads back its box and the features computed from it.
 * */
class FeaturedDocumentTests {
    init {
        Level2FeatureCalculator.installFeatureCalculators()
    }

    private fun parse(resource: String): FeaturedDocument {
        val stream = requireNotNull(javaClass.getResourceAsStream(resource))
        return stream.use { Documents.parse(it, "UTF-8", "http://127.0.0.1/page") }
    }

    @Test
    fun testLayoutAndFeatures() {
        assertTrue(FeaturedDocument.NIL.html.startsWith("<html>"))
        assertEquals(N2, FeatureRegistry.dimension)

        val doc = parse("/dom/vi-layout.html")
        val main = doc.selectFirst("#main")
        assertEquals(listOf(10, 20, 400, 300), listOf(main.left, main.top, main.width, main.height))
        assertEquals(N2, main.extension.features.dimension)

        // the counts of the subtree: "Hello world" + "Go", two text nodes, an image, an anchor
        assertEquals(listOf(13, 2, 1, 1, 3), listOf(main.numChars, main.numTextNodes, main.numImages, main.numAnchors, main.numChildren))
        // characters per 100 x 100 pixels
        assertEquals(13 * 10000.0 / (400 * 300), main.getFeature(DNS), 1e-9)

        val text = doc.selectFirst("#main p").childNode(0) as TextNode
        assertEquals(listOf(10, 20, 120, 18), listOf(text.x, text.y, text.width, text.height))
        assertEquals(130, text.x2)
        assertTrue(text.isRegularText && text.isVisible)
        assertTrue(doc.selectFirst("#hidden span").isHidden)

        // scent's own features: descendants, own texts, the sizes of the texts, anchors and images under the node
        assertEquals(5, main.getFeature(D).toInt())
        assertEquals(11, doc.selectFirst("#main p").getFeature(OCH).toInt())
        assertEquals(listOf(120, 170, 85), listOf(TMW, TTW, TAW).map { main.getFeature(it).toInt() })
        assertEquals(listOf(200, 150), listOf(ITW, ITH).map { main.getFeature(it).toInt() })
        assertEquals(40, doc.selectFirst("#main a").getFeature(RTOP).toInt())

        // the sequence follows the document order
        assertTrue(main.sequence < text.sequence && text.sequence < doc.selectFirst("#main img").sequence)
    }
}
