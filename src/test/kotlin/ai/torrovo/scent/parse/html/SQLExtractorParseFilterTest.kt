/*
 * Runs crawl-config extract rules end to end: a Mongo-backed page server and one SQL context are
 * started once for the class, and each test builds parse filters from a CrawlConfig, registers
 * them in the context's ParseFilters and parses pages through a session. The extracted rows are
 * then checked in an in-memory H2 sink or in the bodies a local HTTP listener receives. The H2
 * session factory property is set before the context is created and cleared only after it is
 * closed. Closing the registered filters is what flushes rows still held below the batch size.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.parse.EmptyParseFilter
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseFilter
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseFilters
import ai.torrovo.scent.common.ScentStatusTracker
import ai.torrovo.scent.crawl.serialize.config.v1.ApiSink
import ai.torrovo.scent.crawl.serialize.config.v1.CrawlConfig
import ai.torrovo.scent.crawl.serialize.config.v1.ExtractRule
import ai.torrovo.scent.crawl.serialize.config.v1.JdbcConfig
import ai.torrovo.scent.crawl.serialize.config.v1.SyncConfig
import ai.torrovo.scent.ql.h2.context.ScentSQLContext
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.slf4j.LoggerFactory
import java.sql.DriverManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * All tests share one context and one sink database, so each test creates tables of its own names
 * and closes the filters it added.
 */
class SQLExtractorParseFilterTest {
    companion object {
        /**
         * Serves a.html and b.html under its base url and counts the hits on each path.
         */
        private lateinit var pages: LoadTestPages
        private lateinit var context: ScentSQLContext

        @JvmStatic
        @BeforeAll
        fun setup() {
            // Started first, before the page server and the context; teardown closes the pages
            // last.
            LoadTestPages.startMongo("sqlExtractorParseFilterTest")
            pages = LoadTestPages()
            // Set before the context is created, so the setting is already in place when the
            // context starts.
            System.setProperty("h2.sessionFactory", "ai.torrovo.scent.ql.h2.H2SessionFactory")
            context = ScentSQLContexts.create()
        }

        @JvmStatic
        @AfterAll
        fun teardown() {
            // Teardown runs in the reverse order of setup.
            context.close()
            System.clearProperty("h2.sessionFactory")
            pages.close()
        }
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so tables made over one connection are still there for the filters and for rows(); the
     * database lives for the whole JVM.
     */
    private val sink = JdbcConfig("org.h2.Driver", "jdbc:h2:mem:p_sink;DB_CLOSE_DELAY=-1", "sa", "")

    /**
     * Opens a fresh connection for each query and returns the first column of every row as
     * strings, in result order; an empty table gives an empty list, which the polling loops read
     * as not yet written.
     */
    private fun rows(sql: String): List<String> = DriverManager.getConnection(sink.url, sink.username, sink.password).use { conn ->
        conn.createStatement().executeQuery(sql).use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
    }

    /** a listener on this machine that keeps the bodies posted to `/sink` and answers [status] */
    private fun startSink(status: Int, bodies: LinkedBlockingQueue<String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The whole body of each request is queued before the answer goes out, so a test
            // polling the queue sees the body by the time the poster gets its status.
            createContext("/sink") { exchange ->
                bodies.add(exchange.requestBody.readAllBytes().decodeToString())
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            // Bound to port 0, the server takes a free port, which tests read back from
            // address.port.
            start()
        }

    /** the filters of [config], made as a caller of CrawlConfigParser makes them */
    private fun parse(config: CrawlConfig, jdbcSink: JdbcConfig?, apiSink: ApiSink?): List<ParseFilter> {
        // Takes the context's unmodified config and GlobalCacheFactory bean, and gives the parser
        // one factory per sink kind, each making a fresh filter with its own status tracker.
        val conf = context.unmodifiedConfig
        val globalCacheFactory = context.getBean(GlobalCacheFactory::class)
        return CrawlConfigParser(config, jdbcSink, apiSink,
            { DefaultJdbcSinkSQLExtractorParseFilter(ScentStatusTracker(), globalCacheFactory, conf) },
            { DefaultApiSinkSQLExtractorParseFilter(ScentStatusTracker(), globalCacheFactory, conf) }
        ).parse()
    }

    @Test
    fun `a parsed page runs the crawl config's filters, parent then child, and leaves the rows in the JDBC sink`() {
        DriverManager.getConnection(sink.url, sink.username, sink.password).use { conn ->
            conn.createStatement().execute("CREATE TABLE TITLES(TITLE VARCHAR, URL VARCHAR); CREATE TABLE PARAS(PARA VARCHAR)")
        }
        // The second argument links rule 2 to rule 1; @url stands for the page being parsed, so
        // TITLE is the page's first h1 and URL the page's own address.
        val config = CrawlConfig(listOf(
            ExtractRule(1, 0, "titles", "TITLES", ".+/b\\.html",
                "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'h1') AS TITLE, @url AS URL"),
            ExtractRule(2, 1, "paras", "PARAS", ".+", "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'p') AS PARA"),
            ExtractRule(3, 0, "bad", "TITLES", "(unclosed", "SELECT 1 AS TITLE"),
            ExtractRule(4, 0, "blank", "TITLES", ".+", " ")
        ))
        // Only a JDBC sink is given, so the root rule becomes a
        // DefaultJdbcSinkSQLExtractorParseFilter.
        val filters = parse(config, sink, null)
        // the bad pattern and the blank template give empty filters; the child hangs under its parent
        assertEquals(3, filters.size)
        // Four rules give three top-level filters: the child is not listed on its own but only
        // under titles.children.
        assertEquals(2, filters.count { it is EmptyParseFilter })
        val titles = filters.single { it is DefaultJdbcSinkSQLExtractorParseFilter }
        assertEquals(1, titles.children.size)
        assertEquals(titles.id, titles.children.single().parentId)

        // A batch size of 1 syncs each row as soon as it is extracted, so the polling below can
        // see it before the filters close; the setting is shared, and the second test sets its own
        // value.
        AbstractSinkAwareSQLExtractorParseFilter.pendingResultManager.syncBatchSize = 1
        // Registered in the context's ParseFilters, the filters run on every page that
        // session.parse handles.
        context.getBean(ParseFilters::class).addAll(filters)
        val session = ScentSQLContexts.createSession()
        // a.html fails the root pattern, so neither the root rule nor its child writes anything
        // for it.
        session.parse(session.load("${pages.base}/a.html"))
        session.parse(session.load("${pages.base}/b.html"))

        // The rows may reach the sink after parse returns, so both tables are polled every 200 ms
        // for up to 20 seconds; on timeout the loop falls through and the assertions fail.
        val deadline = System.currentTimeMillis() + 20_000
        while ((rows("SELECT TITLE FROM TITLES").isEmpty() || rows("SELECT PARA FROM PARAS").isEmpty())
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
        }
        // only b.html matches the root rule; its child runs on b.html only
        assertEquals(listOf("Title B"), rows("SELECT TITLE FROM TITLES"))
        // URL holds the @url value, the full address of b.html.
        assertEquals(listOf("${pages.base}/b.html"), rows("SELECT URL FROM TITLES"))
        assertEquals(listOf("Second page"), rows("SELECT PARA FROM PARAS"))
        context.getBean(ParseFilters::class).close()
    }

    @Test
    fun `closing a JDBC-sink filter commits the rows it and its child still hold below the batch size`() {
        DriverManager.getConnection(sink.url, sink.username, sink.password).use { conn ->
            conn.createStatement().execute("CREATE TABLE PENDING(TITLE VARCHAR)")
        }
        val config = CrawlConfig(listOf(ExtractRule(1, 0, "pending", "PENDING", ".+/b\\.html",
            "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'h1') AS TITLE"),
            ExtractRule(2, 1, "pending-child", "PENDING", ".+", "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'p') AS TITLE")))
        // 60 is far above the two rows this page yields, so nothing reaches the table until close,
        // and the assertion after close shows that both the parent's and the child's pending rows
        // were committed.
        AbstractSinkAwareSQLExtractorParseFilter.pendingResultManager.syncBatchSize = 60
        context.getBean(ParseFilters::class).addAll(parse(config, sink, null))
        val session = ScentSQLContexts.createSession()
        session.parse(session.load("${pages.base}/b.html"))
        // No polling follows: the rows must already be in PENDING once close returns.
        context.getBean(ParseFilters::class).close()
        // ORDER BY makes the check independent of which filter committed first; "Second page"
        // sorts before "Title B".
        assertEquals(listOf("Second page", "Title B"), rows("SELECT TITLE FROM PENDING ORDER BY TITLE"))
    }

    @Test
    fun `with an API sink and no JDBC config, the rows of a parsed page are posted to the listener`() {
        val bodies = LinkedBlockingQueue<String>()
        // 204 is a success status with no body.
        val listener = startSink(204, bodies)
        try {
            // A sync batch of 1 sends each row as it comes, the API-sink counterpart of
            // syncBatchSize = 1.
            val config = CrawlConfig(listOf(ExtractRule(1, 0, "titles", "titles", ".+/b\\.html",
                "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'h1') AS TITLE")), SyncConfig(1))
            val apiSink = ApiSink("http://127.0.0.1:${listener.address.port}/sink", "token")
            // With a null JDBC config and an API sink, the parser builds API-sink filters.
            val filters = parse(config, null, apiSink)
            context.getBean(ParseFilters::class).addAll(filters)

            val session = ScentSQLContexts.createSession()
            session.parse(session.load("${pages.base}/b.html"))

            // Waits up to 20 seconds for the first posted body; poll returns null on timeout,
            // which the assertion then reports.
            val body = bodies.poll(20, TimeUnit.SECONDS)
            // Only the quoted column name and value are looked for, not the layout of the whole
            // body.
            assertTrue(body != null && "\"TITLE\"" in body && "\"Title B\"" in body, body)
        } finally {
            // The filters are closed and the listener stopped even when an assertion fails, so
            // neither stays around for later tests.
            context.getBean(ParseFilters::class).close()
            listener.stop(0)
        }
    }

    @Test
    fun `closing an API-sink filter posts the rows still pending below the batch size`() {
        val bodies = LinkedBlockingQueue<String>()
        val listener = startSink(204, bodies)
        try {
            // A batch of 10 is above the single row of b.html, so only close can send it.
            val config = CrawlConfig(listOf(ExtractRule(1, 0, "pending", "pending", ".+/b\\.html",
                "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'h1') AS TITLE")), SyncConfig(10))
            val apiSink = ApiSink("http://127.0.0.1:${listener.address.port}/sink", "token")
            context.getBean(ParseFilters::class).addAll(parse(config, null, apiSink))
            val session = ScentSQLContexts.createSession()
            session.parse(session.load("${pages.base}/b.html"))
            // Close comes before the poll: the body arrives only because closing flushes the
            // pending row.
            context.getBean(ParseFilters::class).close()

            val body = bodies.poll(20, TimeUnit.SECONDS)
            assertTrue(body != null && "\"Title B\"" in body, body)
        } finally {
            listener.stop(0)
        }
    }

    @Test
    fun `an API sink that answers with an error status has the failed batch reported`() {
        // A ListAppender keeps the logger's events in memory and records only once started.
        val warnings = ListAppender<ILoggingEvent>().apply { start() }
        (LoggerFactory.getLogger(ApiSinkSQLExtractorParseFilter::class.java) as Logger).addAppender(warnings)
        // Every post to this listener is answered with 500.
        val listener = startSink(500, LinkedBlockingQueue())
        try {
            val config = CrawlConfig(listOf(ExtractRule(1, 0, "failing", "failing", ".+/b\\.html",
                "SELECT DOM_FIRST_TEXT(DOM_LOAD(@url), 'h1') AS TITLE")), SyncConfig(1))
            val apiSink = ApiSink("http://127.0.0.1:${listener.address.port}/sink", "token")
            context.getBean(ParseFilters::class).addAll(parse(config, null, apiSink))
            val session = ScentSQLContexts.createSession()
            session.parse(session.load("${pages.base}/b.html"))

            val deadline = System.currentTimeMillis() + 20_000
            // Polls every 100 ms for up to 20 seconds until any event has been logged.
            while (warnings.list.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
            // Passes only if some WARN event mentions 500; the captured events are printed on
            // failure.
            assertTrue(warnings.list.any { it.level == Level.WARN && "500" in it.formattedMessage }, warnings.list.toString())
        } finally {
            context.getBean(ParseFilters::class).close()
            listener.stop(0)
        }
    }
}
