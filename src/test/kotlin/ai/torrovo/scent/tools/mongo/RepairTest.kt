/*
 * Loads three pages from a local server into Mongo through a session and runs the repair tool's
 * main. It then reads each page back through a new context: the content is gone, while the url,
 * protocol status and content type remain.
 */
package ai.torrovo.scent.tools.mongo

import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.context.ScentContexts
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RepairTest {
    private val server = LoadTestPages.serve { "<html><body vi=\"0 0 800 600\"><p vi=\"0 0 800 20\">Page $it</p></body></html>" }

    @AfterTest
    fun teardown() {
        ScentContexts.shutdown()
        server.stop(0)
    }

    @Test
    fun `repair clears the content of every stored page and keeps the rest of each page`() {
        LoadTestPages.startMongo("repairTest")
        val urls = (1..3).map { "http://127.0.0.1:${server.address.port}/p$it.html" }
        val session = ScentContexts.createSession()
        urls.forEach { session.load(it) }
        // The check reads the pages through a context created after the tool has run, not through
        // the one that loaded them.
        ScentContexts.shutdown()

        main(arrayOf())

        val webDb = ScentContexts.create().webDb
        urls.forEach { url ->
            val page = webDb.get(url)
            assertEquals(url, page.url)
            assertNull(page.content)
            assertTrue(page.protocolStatus.isSuccess)
            assertEquals("text/html; charset=utf-8", page.contentType)
        }
    }
}
