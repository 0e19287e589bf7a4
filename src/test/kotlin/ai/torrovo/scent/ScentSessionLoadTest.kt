/*
 * Loads and parses two test pages through a scent session and checks layout values taken from the
 * vi boxes, along with anchor and image counts. Server hit counts then show that later loads with
 * -i 1d come from the page store, also from a new session after ScentContexts.shutdown. Mongo and
 * the page server are shared by the class, and teardown shuts the contexts down before the server
 * stops.
 */
package ai.torrovo.scent

import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.numAnchors
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.context.ScentContexts
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ScentSessionLoadTest {
    companion object {
        private lateinit var pages: LoadTestPages

        @JvmStatic
        @BeforeAll
        fun setup() {
            LoadTestPages.startMongo("scentSessionLoadTest")
            pages = LoadTestPages()
        }

        @JvmStatic
        @AfterAll
        fun teardown() {
            ScentContexts.shutdown()
            pages.close()
        }
    }

    @Test
    fun `a scent session loads and parses two pages, then takes them from the page store, also after a context restart`() {
        val session = ScentContexts.createSession()
        val options = session.options("-i 1d")
        val a = session.parse(session.load("${pages.base}/a.html", options), options)
        val list = a.selectFirst("#list")
        // 800 is the width in the vi box of #list, "10 20 800 300".
        assertEquals(800, list.width)
        assertEquals(1, list.numAnchors)
        assertEquals(1, list.numImages)
        val b = session.parse(session.load("${pages.base}/b.html", options), options)
        // 50 is the height in the h1 vi box, "0 0 600 50".
        assertEquals(50, b.selectFirst("h1").height)
        assertEquals("Title B", b.selectFirst("h1").text())

        session.load("${pages.base}/a.html", options)
        // Still one hit, because the page stored moments ago has not expired within a day.
        assertEquals(1, pages.hits("/a.html"))

        ScentContexts.shutdown()
        val session2 = ScentContexts.createSession()
        val b2 = session2.load("${pages.base}/b.html", session2.options("-i 1d"))
        // b.html was fetched once before the restart; the store outlives the context, so the count
        // stays at one.
        assertEquals(1, pages.hits("/b.html"))
        assertTrue(session2.parse(b2).selectFirst("p").text().contains("Second page"))
    }
}
