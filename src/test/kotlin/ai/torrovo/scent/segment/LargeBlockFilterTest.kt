/*
 * Parses one page whose elements carry their boxes as x y width height in vi attributes, runs
 * LargeBlockFilter over its div fragments, and checks that only the 300x200 block at 10,10
 * remains, not the 1200-wide block or the one starting at x -50.
 */
package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.DocumentFragment
import ai.torrovo.pulsar.dom.DocumentFragments
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.scent.dom.Level2FeatureCalculator
import kotlin.test.Test
import kotlin.test.assertEquals

class LargeBlockFilterTest {
    init {
        Level2FeatureCalculator.installFeatureCalculators()
    }

    @Test
    fun `the filter keeps the blocks on the page and no larger than a screen, and removes the others`() {
        val doc = Documents.parse("""<html><body vi="0 0 1280 3000">
            |<div id="small" vi="10 10 300 200">small</div>
            |<div id="wide" vi="0 300 1200 200">wide</div>
            |<div id="off" vi="-50 600 300 200">off</div>
            |</body></html>""".trimMargin(), "http://127.0.0.1/page")
        val fragments = DocumentFragments(doc)
        // Each div becomes a fragment keyed by its element sequence, and the filter removes
        // entries from this same map.
        doc.document.select("div").forEach { fragments.put(it.sequence, DocumentFragment(it)) }

        LargeBlockFilter(ImmutableConfig()).filter(fragments)

        assertEquals(listOf("small"), fragments.values().map { it.element.id() })
    }
}
