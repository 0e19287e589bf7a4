package ai.torrovo.pulsar.persist

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.skeleton.LoadTestPages
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WebDbTest {
    @Test
    fun `a page read with some fields and stored again keeps its other fields, and a scan finds pages by url prefix`() {
        LoadTestPages.startMongo("webDbTest")
        WebDb(ImmutableConfig()).use { webDb ->
            listOf("http://a.test/1", "http://a.test/2", "http://b.test/1").forEach { url ->
                val page = GoraWebPage.newWebPage(url, VolatileConfig())
                page.content = ByteBuffer.wrap("<html>$url</html>".toByteArray())
                page.metadata["mlLabel:1 2 3 4"] = "price"
                webDb.put(page)
            }

            val fields = arrayOf(GWebPage.Field.CONTENT.toString())
            val partial = webDb.get("http://a.test/1", fields)
            partial.content = null
            webDb.put(partial)

            val page = webDb.get("http://a.test/1")
            assertNull(page.content)
            // The persisted content length follows the cleared content down to zero.
            assertEquals(0, page.persistedContentLength)
            assertEquals("price", page.metadata["mlLabel:1 2 3 4"])

            assertEquals(listOf("http://a.test/1", "http://a.test/2"), webDb.scan("http://a.test/").asSequence().map { it.url }.toList())
        }
    }
}
