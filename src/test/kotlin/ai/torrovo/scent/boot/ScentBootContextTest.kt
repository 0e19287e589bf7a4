package ai.torrovo.scent.boot

import ai.torrovo.pulsar.common.urls.PlainUrl
import ai.torrovo.scent.boot.autoconfigure.common.ScrapeTaskHandler
import ai.torrovo.scent.boot.autoconfigure.component.CrawlSeedV3Loader
import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.pulsar.skeleton.context.PulsarContexts
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.boot.autoconfigure.component.ScentGlobalCache
import ai.torrovo.scent.boot.autoconfigure.persist.CrawlSeedV3Repository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskHistoryRepository
import ai.torrovo.scent.boot.test.ScentTestContextInitializer
import ai.torrovo.scent.persist.mongo.v1.CrawlSeedV3
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHistory
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import ai.torrovo.scent.ql.h2.context.ScentSQLContext
import ai.torrovo.scent.rest.starter.ScentApiApplication
import ai.torrovo.stubs.mongo.MongoLauncher
import org.bson.types.ObjectId
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationContext
import org.springframework.data.domain.PageRequest
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.ContextConfiguration
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import java.net.ServerSocket
import java.time.Instant
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The application context as ApiServer starts it (ScentApiApplication: app-context.xml, the autoconfigure and REST
 * scans, Mongo repositories; the scent initializer), over the MongoDB stand-in.
 */
@SpringBootTest(classes = [ScentApiApplication::class])
@ContextConfiguration(initializers = [ScentTestContextInitializer::class])
@ActiveProfiles("test")
class ScentBootContextTest {
    /**
     * The Spring context itself, which the Pulsar context must hold by identity.
     */
    @Autowired lateinit var applicationContext: ApplicationContext
    @Autowired lateinit var seedRepository: CrawlSeedV3Repository
    @Autowired lateinit var historyRepository: ScrapeTaskHistoryRepository
    /**
     * Only read for isRunning; the test never starts the loop, yet it must be running.
     */
    @Autowired lateinit var crawlLoop: ScentCrawlLoop
    @Autowired lateinit var globalCache: ScentGlobalCache
    /**
     * The page store bean that the crawl tests poll until the page shows up.
     */
    @Autowired lateinit var webDb: WebDb
    /**
     * Takes seeds saved in Mongo into the crawl loop; the tests reset it after saving a seed.
     */
    @Autowired lateinit var seedLoader: CrawlSeedV3Loader

    @Test
    fun `the context activates one scent SQL context over its beans, and the repositories keep documents`() {
        // Identity checks follow: the created context must use the same global cache and page
        // store beans that Spring injected here.
        val context = PulsarContexts.create()
        assertTrue(context is ScentSQLContext)
        assertSame(applicationContext, context.applicationContext)
        assertSame(globalCache, context.globalCacheFactory.globalCache)
        assertSame(webDb, context.webDb)

        // The repository assigns the id on save, which the read-back below relies on.
        val seed = seedRepository.save(CrawlSeedV3("http://127.0.0.1/c.html", "-i 1d", null, label = "t", jobId = "J", group = 0, priority = 0, statusCode = 201))
        assertEquals(seed.url, seedRepository.findById(seed.id!!).get().url)

        val task = ScrapeTask("t").also { it.sql = "select 1" }
        val saved = historyRepository.save(ScrapeTaskHistory(authToken = "t", task = task))
        // The nested task and its sql are stored inside the history document and come back with
        // it.
        assertEquals("select 1", historyRepository.findById(saved.id!!).get().task.sql)
    }

    @Test
    fun `the crawl loop loads an url of the global cache through the session`() {
        val url = pages.base + "/b.html"
        // Adding to the pool is all this test does; the loop is expected to pick the url up and
        // load it.
        globalCache.urlPool.add(PlainUrl(url))
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 200 ms for the first hit, then separately waits for the stored page, which
        // can appear after the hit; both waits share one deadline.
        while (pages.hits("/b.html") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertEquals(1, pages.hits("/b.html"))
        while (webDb.getOrNull(url) == null && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertTrue(crawlLoop.isRunning)
        assertEquals(url, webDb.getOrNull(url)?.url)
    }

    @Test
    fun `a seed saved in Mongo is taken by the seed loader into the crawl loop and its page fetched`() {
        val url = pages.base + "/a.html"
        val priority = ScrapeTaskHandler.DEFAULT_TASK_PRIORITY
        // The seed is saved with status 201 and job SCRAPE at the default task priority.
        seedRepository.save(CrawlSeedV3(url, "-i 1d", jobId = "SCRAPE", group = 0, priority = priority.value, statusCode = 201))
        // forget the counts the loop made before the seed was there
        seedLoader.reset()
        val deadline = System.currentTimeMillis() + 20_000
        while (webDb.getOrNull(url) == null && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertEquals(1, pages.hits("/a.html"))
        assertEquals(url, webDb.getOrNull(url)?.url)
        // After the loader takes the seed in, its status is expected to read 102 rather than the
        // 201 it was saved with.
        assertEquals(102, seedRepository.findAll().single { it.url == url }.statusCode)
    }

    @Test
    fun `a seed with only a v2 task is skipped and the seeds after it in its batch load`() {
        val url = pages.base + "/c.html"
        val priority = ScrapeTaskHandler.DEFAULT_TASK_PRIORITY
        val v2Url = pages.base + "/v2.html"
        // This seed has no load arguments and carries only a v2 task; it is saved first so that it
        // precedes the c.html seed in the same batch.
        seedRepository.save(CrawlSeedV3(v2Url, jobId = "SCRAPE", group = 0, priority = priority.value, statusCode = 201)
            .also { it.taskV2 = ScrapeTaskStatusV2(authToken = "t", url = v2Url) })
        seedRepository.save(CrawlSeedV3(url, "-i 1d", jobId = "SCRAPE", group = 0, priority = priority.value, statusCode = 201))
        seedLoader.reset()
        val deadline = System.currentTimeMillis() + 20_000
        // A hit on c.html shows that the skipped seed did not stop the one after it.
        while (pages.hits("/c.html") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(200)
        assertEquals(1, pages.hits("/c.html"))
    }

    @Test
    fun `history records are paged and purged by the time their ids hold`() {
        val now = Instant.now()
        // The id is built from a time two hours back, so this record is older than the one-hour
        // cutoff, while the next record gets a fresh, newer id.
        val old = historyRepository.save(ScrapeTaskHistory(ObjectId(Date.from(now.minusSeconds(7200))).toHexString(), "h", ScrapeTask("h", statusCode = 200)))
        val new = historyRepository.save(ScrapeTaskHistory(authToken = "h", task = ScrapeTask("h", statusCode = 200)))
        // The query compares ids with an Instant and returns, in a page of up to 10, only the
        // record newer than an hour ago.
        val page = historyRepository.findAllByAuthTokenAndTaskStatusCodeAndIdGreaterThan("h", 200, now.minusSeconds(3600), PageRequest.of(0, 10))
        assertEquals(listOf(new.id), page.content.map { it.id })
        // Exactly one record, the old one, lies before the cutoff and is deleted.
        assertEquals(1L, historyRepository.deleteAllByIdLessThan(now.minusSeconds(3600)))
        assertFalse(historyRepository.existsById(old.id!!))
    }

    companion object {
        /**
         * The companion initialises before mongo runs, so the page server is already up when the
         * Spring context starts its crawl loop.
         */
        private val pages = LoadTestPages()
        /**
         * A free port is found by opening and closing a socket; Mongo is started on it in mongo.
         */
        private val port = ServerSocket(0).use { it.localPort }

        @JvmStatic
        @DynamicPropertySource
        fun mongo(registry: DynamicPropertyRegistry) {
            // Mongo starts while the context is being built, and its port is handed to Spring Data
            // through the registry.
            MongoLauncher.start(port)
            registry.add("spring.data.mongodb.port") { port }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            pages.close()
            MongoLauncher.stop(port)
        }
    }
}
