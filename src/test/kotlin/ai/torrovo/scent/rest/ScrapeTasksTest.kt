/*
 * Runs scrape and harvest tasks end to end against the application on a fixed free port, with
 * every page and callback served by a JDK HTTP server inside the test. When the companion loads,
 * it picks ports and serves the list, portal and item pages. It also records every JSON body
 * posted under /cb/ by path, and names this host in scent.cluster.crawlers before Spring starts.
 * The tests submit tasks through the routes or client classes, and some drive the batch themselves
 * with executeTopN. Then await polls a status route or the callback map every 300 ms until a value
 * appears or the deadline passes.
 */
package ai.torrovo.scent.rest

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.skeleton.LoadTestPages.Companion.serve
import ai.torrovo.scent.boot.test.ScentTestContextInitializer
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV2
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.dm.HarvestTestPages
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.rest.api.service.v1.ScrapeServiceV1
import ai.torrovo.scent.rest.starter.ScentApiApplication
import ai.torrovo.scent.support.ScentRestClient
import ai.torrovo.scent.test.client.TestAmazonClient
import ai.torrovo.scent.test.client.TestScentAdminClient
import ai.torrovo.scent.test.client.TestScentClient
import ai.torrovo.stubs.mongo.MongoLauncher
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.data.redis.core.RedisTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.ContextConfiguration
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.web.client.RestTemplate
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Scrape and harvest tasks end to end over the REST API of the running server: pages and the callback listener are
 * served from this machine; the monitor's batch (ScrapeServiceV1.executeTopN) is called directly. The cluster list
 * names this host, so the status routes' `cluster`/`aggregation` routes ask this server.
 */
@SpringBootTest(classes = [ScentApiApplication::class], webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ContextConfiguration(initializers = [ScentTestContextInitializer::class])
@ActiveProfiles("test")
class ScrapeTasksTest {
    @Autowired lateinit var rest: TestRestTemplate
    @Autowired lateinit var scrapeService: ScrapeServiceV1
    @Autowired lateinit var redisTemplate: RedisTemplate<String, String>
    @Autowired lateinit var objectMapper: ObjectMapper
    /**
     * The fixed port the server runs on, which the client classes use to build their URLs.
     */
    @LocalServerPort var port = 0

    /**
     * Reads the link text and price of each .item element on the served list page; base comes from
     * the companion's page server.
     */
    private val listSql = "select dom_first_text(dom, 'a') as name, dom_first_text(dom, '.price') as price " +
            "from load_and_select('$base/list.html', '.item')"
    /**
     * Keys are upper case because H2 gives unquoted aliases as upper-case column labels; the two
     * rows follow the two .item elements in page order.
     */
    private val rows = listOf(mapOf("NAME" to "Item one", "PRICE" to "$10.00"), mapOf("NAME" to "Item two", "PRICE" to "$20.00"))

    @Test
    fun `an async scrape task goes 201 to 200 with its rows, calls back, and the clients and task queries find it`() {
        val token = "async-scrape"
        val client = TestScentClient(rest, port = port)
        // The task is only queued: its id comes back at once, and the status stays 201 until a
        // batch runs it.
        val id = client.scrape(ScrapeRequestV1(token, listSql, callbackUrl = "$base/cb/v1"))
        assertEquals(201, client.getScrapeStatus(id, token).statusCode)

        // what the monitor does every minute
        assertEquals(listOf(id), scrapeService.executeTopN().map { it.id })
        // Polls with checkInterval 1 and gives up after 30 polls.
        val response = client.await(id, token, checkInterval = 1, maxPolls = 30)
        assertEquals(200, response.statusCode)
        assertEquals(rows, response.resultSet)
        // Waits until the listener has a body under /cb/v1 and compares the rows sent in the
        // callback.
        assertEquals(rows, await { callbacks["/cb/v1"]?.firstOrNull() }["resultSet"])

        // Several client classes read the same task and must agree on its rows and status.
        assertEquals(rows, ScentRestClient(RestTemplate(), port = port).getScrapeStatuses(listOf(id), token).single().resultSet)
        assertEquals(200, TestAmazonClient(rest, port = port).getScrapeStatus(id, token).statusCode)
        val admin = TestScentAdminClient(rest, port = port)
        assertEquals(listSql, admin.getScrapeTask(id, token)?.sql)
        assertEquals(listOf(id), admin.queryScrapeTasks(token).content.map { it.id })
        assertEquals(1L, rest.getForObject("/api/x/v1/tasks/count?authToken=$token", Long::class.java))
    }

    @Test
    fun `the synchronous route returns the rows, runs SQL without a page, and bad SQL ends with 400`() {
        // Posts the raw SQL as text/plain to the synchronous route and maps the answer to a
        // ScrapeResponse.
        fun execute(sql: String) = rest.postForObject("/api/v1/x/e", HttpEntity(sql, headers(MediaType.TEXT_PLAIN)), ScrapeResponse::class.java)

        assertEquals(rows, execute(listSql).resultSet)
        // no page function: the crawl loop runs the SQL instead of fetching the task's internal url
        execute("select 1 + 1 as two").let { assertEquals(200, it.statusCode); assertEquals(listOf(mapOf("TWO" to 2)), it.resultSet) }
        // The doubled comma makes the SQL invalid, and the task ends with 400 instead of an error
        // thrown to the caller.
        assertEquals(400, execute(listSql.replace(" as name,", " as name,,")).statusCode)
        // A misspelled keyword is a syntax error that also ends with 400.
        assertEquals(400, execute("selec 1 from dual").statusCode)
    }

    @Test
    fun `with this host as the cluster, the cluster collectors and the aggregated meters give its values after a scrape`() {
        // A scrape runs first, so the fetch collectors and meters have counts above zero.
        assertEquals(rows, rest.postForObject("/api/v1/x/e", HttpEntity(listSql, headers(MediaType.TEXT_PLAIN)), ScrapeResponse::class.java).resultSet)
        val status = "/api/system/status"
        val collectors = get("$status/report/cluster/fetch/collectors")["http://127.0.0.1:$port$status/report/fetch/collectors"] as List<*>
        assertTrue(collectors.any { it is Map<*, *> && it["priority"] != null && it["collectedCount"] as Int > 0 }, collectors.toString())
        // The aggregation yields one entry for this single host, and it carries a count and a
        // one-minute rate.
        val meter = (get("$status/metrics/aggregation/meters")["CoreMetrics.finishedFetchTasks"] as List<*>).single() as Map<*, *>
        assertTrue(meter["count"] as Int > 0 && meter.containsKey("m1_rate"), meter.toString())
    }

    @Test
    fun `a v2 scrape task runs its named queries, calls back, and the v2 task queries find it`() {
        val token = "v2-scrape"
        // Each named query yields a result set under its name, here items, whose records are the
        // same rows as listSql gives.
        val request = ScrapeRequestV2(token, "$base/list.html", sqls = mapOf("items" to listSql), callbackUrl = "$base/cb/v2")
        val id = rest.postForObject("/api/x/a/v2/q", request, String::class.java)
        // takeIf returns null until isDone is true, so await keeps polling until the task ends.
        val status = await { get("/api/x/a/v2/status?id=$id&authToken=$token").takeIf { it["isDone"] == true } }
        assertEquals(200, status["statusCode"])
        val resultSets = listOf(mapOf("name" to "items", "records" to rows))
        assertEquals(resultSets, status["resultSets"])
        assertEquals(resultSets, await { callbacks["/cb/v2"]?.firstOrNull() }["resultSets"])
        assertEquals(resultSets, get("/api/x/v2/tasks/$id?authToken=$token")["resultSets"])
        // The count route is read with a JSON Content-Type header from json().
        assertEquals(1L, rest.exchange("/api/x/v2/tasks/count?authToken=$token", HttpMethod.GET, json(), Long::class.java).body)
        // {u} is expanded and encoded by the template; the tasks found for the page url must be
        // only this one.
        val byUrl = rest.exchange("/api/x/v2/tasks/?authToken=$token&url={u}", HttpMethod.GET, json(), List::class.java, "$base/list.html").body!!
        assertEquals(listOf(id), byUrl.map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun `statuses published on Redis are moved into the task history`() {
        // The id is a fixed 24-digit hex string, so it can be used as the key below and to look
        // the task up later.
        val task = ScrapeTask("published", statusCode = 200, sql = "select 2", id = "0123456789abcdef01234567")
        // The task is stored as JSON under scrape:task:<id> before its status is published, so the
        // subscriber can find it.
        redisTemplate.opsForValue().set("scrape:task:${task.id}", objectMapper.writeValueAsString(task))
        // Publishes the status message on the channel that the server listens to.
        redisTemplate.convertAndSend("scrape:task:status", """{"taskId":"${task.id}","statusCode":200,"updatedAt":"2026-01-01T00:00:00Z"}""")
        val admin = TestScentAdminClient(rest, port = port)
        // runCatching turns a failed lookup into null, so await keeps polling while the task has
        // not reached the history yet.
        assertEquals("select 2", await { runCatching { admin.getScrapeTask(task.id!!, task.authToken)?.sql }.getOrNull() })
    }

    @Test
    fun `harvest routes mine the portal into tables, sync, async with page counts and on the form page, and find articles and hot links`() {
        val token = "harvest"
        val portal = "$base/portal.html"
        // Each of the three harvests below replaces this -projectId with one of its own.
        val args = "-outLinkSelector #items -topLinks 10 -cellType PLAIN_TEXT -projectId rest-harvest"
        val tables = rest.exchange("/api/xx/h?authToken=$token&portalUrl={u}&args={a}", HttpMethod.GET, json(), String::class.java, portal, args).body!!
        // Every item's sku and price must appear in the tables harvested from the portal.
        assertTrue(HarvestTestPages.items.all { tables.contains(it.sku) && tables.contains(it.price) }, tables)

        val request = mapOf("authToken" to token, "portalUrl" to portal, "args" to args.replace("rest-harvest", "rest-harvest-async"))
        val uuid = rest.postForObject("/api/xx/a/q", HttpEntity(request, headers(MediaType.APPLICATION_JSON)), String::class.java)
        // Polls the async harvest's status until isDone is true.
        val status = await { get("/api/xx/a/status?id=$uuid&authToken=$token").takeIf { it["isDone"] == true } }
        assertEquals(200, status["statusCode"])
        // One successful page per item page linked from the portal.
        assertEquals(HarvestTestPages.items.size, status["nsuccessPages"], status.toString())
        assertTrue(objectMapper.writeValueAsString(status["result"]).contains(HarvestTestPages.items[0].sku), status.toString())
        // The form page takes the portal as u, the link selector as ol and the extra options; the
        // tables are read after the div with id tables.
        val page = rest.getForObject("/q?u={u}&ol={o}&advanced-options={a}", String::class.java, portal, "#items", "-projectId rest-harvest-q")
        assertTrue(HarvestTestPages.items.all { page.substringAfter("<div id=\"tables\">").contains(it.sku) }, page)
        // The hot-links answer is keyed by the portal URL.
        assertTrue(get("/api/xx/links/hot?authToken=$token&url=$portal").keys.contains(portal))

        val articles = rest.exchange("/api/xx/h/articles?authToken=$token&portalUrl={u}&args={a}", HttpMethod.GET, json(), String::class.java,
            portal, "-outLinkSelector #items -topLinks 10").body!!
        // Items are zero-based here, so index 5 is the sixth item, and the portal must link at
        // least six.
        assertTrue(articles.contains("SKU:" + HarvestTestPages.items[5].sku), articles)
        // The HTML of item page 2 is posted directly, with no fetch; page numbers start at 1, so
        // it matches items[1].
        val item = mapOf("authToken" to token, "portalUrl" to "$base/item/2.html", "htmlContent" to HarvestTestPages.itemPage(2))
        val article = rest.postForObject("/api/xx/h/article", HttpEntity(item, headers(MediaType.APPLICATION_JSON)), String::class.java)
        assertTrue(article.contains("SKU:" + HarvestTestPages.items[1].sku), article)
    }

    private fun headers(type: MediaType) = HttpHeaders().also { it.contentType = type }

    /**
     * An entity with only a JSON Content-Type header and no body, used for GET exchanges.
     */
    private fun json() = HttpEntity<Any>(headers(MediaType.APPLICATION_JSON))

    /**
     * The body is asserted non-null, so an empty answer fails here instead of later.
     */
    private fun get(path: String): Map<*, *> = rest.exchange(path, HttpMethod.GET, json(), Map::class.java).body!!

    /**
     * Calls get once, then every 300 ms until it returns non-null or the deadline passes. With the
     * default 60 s the deadline is now plus 60,000 ms, and the last call may fall just past it.
     */
    private fun <T : Any> await(seconds: Int = 60, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        var value = get()
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(300)
            value = get()
        }
        // assertNotNull fails the test with the message when no value came, and otherwise returns
        // the value as non-null.
        return assertNotNull(value, "nothing came in $seconds s")
    }

    companion object {
        /**
         * Both ports are picked when the class loads; mongoPort and serverPort are handed to
         * Spring in the property source below.
         */
        private val mongoPort = ServerSocket(0).use { it.localPort }
        private val serverPort = ServerSocket(0).use { it.localPort }
        /**
         * Keyed by request path, for example /cb/v1. Handler threads add bodies while test threads
         * read, so both the map and its lists are concurrent types.
         */
        private val callbacks = ConcurrentHashMap<String, MutableList<Map<*, *>>>()
        /**
         * The lambda reads pages, which is initialized after this line; it runs only when a
         * request comes in, by which time pages is set.
         */
        private val server = serve { pages[it] }
        /**
         * Built from the port the page server actually bound, so every page and callback URL
         * points at it.
         */
        private val base = "http://127.0.0.1:${server.address.port}"

        private val pages = mapOf(
            "/list.html" to """<html><head><title>List</title></head><body vi="0 0 1200 900"><div vi="0 0 1200 600">
                <div class="item" vi="10 10 300 100"><a href="/i1.html" vi="10 10 200 20">Item one</a><span class="price" vi="10 40 100 20">$10.00</span></div>
                <div class="item" vi="320 10 300 100"><a href="/i2.html" vi="320 10 200 20">Item two</a><span class="price" vi="320 40 100 20">$20.00</span></div>
                </div></body></html>""",
            "/portal.html" to HarvestTestPages.portalPage(),
        ) + HarvestTestPages.items.indices.associate { "/item/${it + 1}.html" to HarvestTestPages.itemPage(it + 1) }

        /**
         * Runs after the properties above, so server exists. It runs at class load, before Spring
         * starts, so the cluster property is already set when the context reads it.
         */
        init {
            System.setProperty("scent.cluster.crawlers", "${AppContext.HOST_NAME}=127.0.0.1")
            server.createContext("/cb/") { exchange ->
                val response = ObjectMapper().readValue(exchange.requestBody.readBytes(), Map::class.java)
                callbacks.computeIfAbsent(exchange.requestURI.path) { CopyOnWriteArrayList() }.add(response)
                // A length of -1 sends 200 with no response body.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
        }

        @JvmStatic
        @DynamicPropertySource
        fun mongo(registry: DynamicPropertyRegistry) {
            MongoLauncher.start(mongoPort)
            registry.add("spring.data.mongodb.port") { mongoPort }
            // DEFINED_PORT uses server.port, so the server listens on the free port picked above.
            registry.add("server.port") { serverPort }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Stops the page and callback server with no delay, then stops MongoDB.
            server.stop(0)
            MongoLauncher.stop(mongoPort)
        }
    }
}
