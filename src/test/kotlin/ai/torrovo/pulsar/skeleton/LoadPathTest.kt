package ai.torrovo.pulsar.skeleton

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
            // Runs before the server and any context are created, so the contexts built in the
            // tests use this database.
            LoadTestPages.startMongo("loadPathTest")
            pages = LoadTestPages()
        }

        @JvmStatic
        @AfterAll
        fun teardown() = pages.close()
    }

    @Test
    fun `expired, failed and too small pages are fetched again as the load options say`() {
        BasicPulsarContext().use { context ->
            val session = context.createSession()
            session.load("${pages.base}/b.html")
            session.load("${pages.base}/b.html -i 0s")
            // The first load fetches, and -i 0s makes the stored page expire at once, so the
            // second load fetches again: two hits.
            assertEquals(2, pages.hits("/b.html"))

            val missing = session.load("${pages.base}/missing.html")
            assertFalse(missing.protocolStatus.isSuccess)
            session.load("${pages.base}/missing.html")
            // A plain load does not fetch a failed page again, so the count stays at one;
            // -ignoreFailure below forces a second fetch.
            assertEquals(1, pages.hits("/missing.html"))
            session.load("${pages.base}/missing.html -ignoreFailure")
            assertEquals(2, pages.hits("/missing.html"))

            // This is the third fetch of b.html; with -requireSize 100000 the small page is marked
            // for retry.
            val small = session.load("${pages.base}/b.html -i 0s -requireSize 100000")
            assertTrue(small.protocolStatus.isRetry)
            session.load("${pages.base}/b.html")
            // Because of that retry mark, the next plain load fetches a fourth time.
            assertEquals(4, pages.hits("/b.html"))
        }
    }

    @Test
    fun `a failed page older than -expires is fetched again`() {
        BasicPulsarContext().use { context ->
            val session = context.createSession()
            session.load("${pages.base}/gone.html")
            session.load("${pages.base}/gone.html -i 0s")
            // gone.html is not served, so both loads fail, and -i 0s makes the failed page count
            // as expired and fetched again.
            assertEquals(2, pages.hits("/gone.html"))
        }
    }
}
