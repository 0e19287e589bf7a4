package ai.torrovo.pulsar.skeleton

import ai.torrovo.pulsar.dom.nodes.node.ext.numAnchors
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.skeleton.context.support.BasicPulsarContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LoadPathTest {
    companion object {
        private lateinit var pages: LoadTestPages

        @JvmStatic
        @BeforeAll
        fun setup() {
            LoadTestPages.startMongo("loadPathTest")
            pages = LoadTestPages()
        }

        @JvmStatic
        @AfterAll
        fun teardown() = pages.close()
    }

    @Test
    fun `a load fetches once, then takes the page from the store within the expiry, also in a new context`() {
        BasicPulsarContext().use { context ->
            val session = context.createSession()
            val page = session.load("${pages.base}/a.html -i 1d")
            assertTrue(page.protocolStatus.isSuccess)
            val list = session.parse(page).selectFirst("#list")
            assertEquals(800, list.width)
            assertEquals(1, list.numAnchors)
            assertEquals(1, list.numImages)

            session.load("${pages.base}/a.html -i 1d")
            assertEquals(1, pages.hits("/a.html"))
        }

        BasicPulsarContext().use { context ->
            val page = context.createSession().load("${pages.base}/a.html -i 1d")
            assertEquals(1, pages.hits("/a.html"))
            assertTrue(page.contentAsString.contains("First paragraph"))
        }
    }

    @Test
    fun `expired, failed and too small pages are fetched again as the load options say`() {
        BasicPulsarContext().use { context ->
            val session = context.createSession()
            session.load("${pages.base}/b.html")
            session.load("${pages.base}/b.html -i 0s")
            assertEquals(2, pages.hits("/b.html"))

            val missing = session.load("${pages.base}/missing.html")
            assertFalse(missing.protocolStatus.isSuccess)
            session.load("${pages.base}/missing.html")
            assertEquals(1, pages.hits("/missing.html"))
            session.load("${pages.base}/missing.html -ignoreFailure")
            assertEquals(2, pages.hits("/missing.html"))

            val small = session.load("${pages.base}/b.html -i 0s -requireSize 100000")
            assertTrue(small.protocolStatus.isRetry)
            session.load("${pages.base}/b.html")
            assertEquals(4, pages.hits("/b.html"))
        }
    }
}
