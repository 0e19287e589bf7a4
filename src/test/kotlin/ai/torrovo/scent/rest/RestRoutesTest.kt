/*
 * Exercises the REST routes of the API application in two ways: MockMvc dispatches requests inside
 * the context, and TestRestTemplate sends them to the server on its random port. The companion
 * picks a free port when the class loads, starts MongoDB on it from the DynamicPropertySource hook
 * so that it runs before the context connects, and stops it after all tests. Most tests first save
 * entities through the autowired repositories or services, then read them back through the routes
 * and check the JSON, text or HTML. The billing test resets its token before and after counting,
 * so its counts do not depend on earlier runs.
 */
package ai.torrovo.scent.rest

import ai.torrovo.pulsar.dom.model.GeoAnchor
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskMonthlyHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskStatusV2Repository
import ai.torrovo.scent.boot.autoconfigure.persist.UserRepository
import ai.torrovo.scent.boot.autoconfigure.persist.WebNodeRepository
import ai.torrovo.scent.boot.test.ScentTestContextInitializer
import ai.torrovo.scent.dom.web.PlainWebNode
import ai.torrovo.scent.entities.User
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskDetail
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskMonthlyHistory
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import ai.torrovo.scent.persist.WebNodePersistable
import ai.torrovo.scent.rest.api.common.BillingException
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.billing.BillingService
import ai.torrovo.scent.rest.api.service.scrape.TaskMultiHistoryService
import ai.torrovo.scent.rest.api.service.v1.LoadServiceV1
import ai.torrovo.scent.rest.starter.ScentApiApplication
import ai.torrovo.stubs.mongo.MongoLauncher
import org.hamcrest.Matchers.containsInAnyOrder
import org.hamcrest.Matchers.containsString
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.ContextConfiguration
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import org.springframework.test.web.servlet.request.RequestPostProcessor
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * The REST routes through the application context that ApiServer starts (MongoDB stand-in, Redis on 127.0.0.1:6379).
 */
@SpringBootTest(classes = [ScentApiApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["scent.load.internal.allowed=true", "scent.sink.password=plain-secret"])
/**
 * Adds a MockMvc bean next to the real server that the random port starts, so both request styles
 * work in one context.
 */
@AutoConfigureMockMvc
@ContextConfiguration(initializers = [ScentTestContextInitializer::class])
@ActiveProfiles("test")
class RestRoutesTest {
    /**
     * Dispatches requests inside the context without a socket; it is used where the servlet path
     * does not matter.
     */
    @Autowired lateinit var mockMvc: MockMvc
    @Autowired lateinit var billingService: BillingService
    /**
     * Sends real HTTP requests to the server on the random port.
     */
    @Autowired lateinit var rest: TestRestTemplate
    @Autowired lateinit var webNodeRepository: WebNodeRepository
    @Autowired lateinit var userRepository: UserRepository
    @Autowired lateinit var taskHistory: TaskMultiHistoryService
    @Autowired lateinit var monthlyHistoryRepository: ScrapeTaskMonthlyHistoryRepository
    @Autowired lateinit var userService: UserService
    @Autowired lateinit var statusV2Repository: ScrapeTaskStatusV2Repository

    @Test
    fun `views render their templates with the model`() {
        // The root page holds a form whose action is q.
        mockMvc.get("/").andExpect { status { isOk() }; content { string(containsString("<form action=\"q\"")) } }
        // The u parameter must end up in the page as a link href.
        mockMvc.get("/a?u=http://127.0.0.1/x.html").andExpect { content { string(containsString("href=\"http://127.0.0.1/x.html\"")) } }
        mockMvc.get("/help").andExpect { status { isOk() }; content { string(containsString("-expires")) } }
    }

    @Test
    fun `hello and harvest-task routes answer`() {
        // over the running server: the servlet path is the dispatcher's, which a mock request leaves empty
        assertEquals("Hello!", rest.getForObject("/api/hello", String::class.java))
        assertEquals("abc", rest.getForObject("/api/hello/echo/abc", String::class.java))
        // The route answers with the request's own path.
        assertEquals("/api/ht/path", rest.getForObject("/api/ht/path", String::class.java))
    }

    @Test
    fun `the harvest GET routes answer a plain GET without a content type`() {
        // getForEntity sends no Content-Type header, and the route must still answer 200.
        assertEquals(200, rest.getForEntity("/api/xx/links/hot?authToken=t&url=http://127.0.0.1/x.html", String::class.java).statusCode.value())
    }

    @Test
    fun `a user's minute count starts again in a new clock minute, though the last visit was less than a minute ago`() {
        val user = User("visit-test-token", "10.0.0.2")
        // The count starts at the per-minute maximum, so a visit counted in the same minute would
        // be over the limit.
        user.profile.visitCounter.visitsLastMinute = user.profile.visitCounter.maxVisitsPMinute
        // Sets the last visit one second before the start of the current minute. For example, at
        // 10:15:20 it is 10:14:59, which is only 21 s ago but falls in the previous clock minute.
        user.profile.visitCounter.modifiedAt = Instant.now().truncatedTo(ChronoUnit.MINUTES).minusSeconds(1)
        userService.checkAuth(user)
        // The count starts again and includes this visit, so it is 1 and not over the maximum.
        assertEquals(1, user.profile.visitCounter.visitsLastMinute)
    }

    @Test
    fun `the v2 task count counts the caller's tasks only`() {
        statusV2Repository.save(ScrapeTaskStatusV2("v2-count-a", url = "http://127.0.0.1/a.html"))
        statusV2Repository.save(ScrapeTaskStatusV2("v2-count-b", url = "http://127.0.0.1/b.html"))
        // Two tasks under different tokens are saved; only the one under v2-count-a is counted.
        mockMvc.get("/api/x/v2/tasks/count?authToken=v2-count-a").andExpect { content { string("1") } }
    }

    @Test
    fun `web nodes of a topic come back as a tree, one line each`() {
        // The parent lists c/2 as a child anchor, and the child is then saved as a node of its own
        // under the same topic t1.
        val parent = PlainWebNode(GeoAnchor("http://127.0.0.1/c/1", "parent"), mutableListOf(GeoAnchor("http://127.0.0.1/c/2", "child")))
        webNodeRepository.save(WebNodePersistable("t1", parent))
        webNodeRepository.save(WebNodePersistable("t1", PlainWebNode(GeoAnchor("http://127.0.0.1/c/2", "child"))))
        val lines = rest.getForObject("/api/w3/nodes/textual/t1", String::class.java).lines()
        // The text has a header line with the node count, here the parent and the child.
        assertTrue(lines.any { it == "### total 2 nodes" })
        // id, parentId, depth, numChildren, ..., url: the child's parent is the node 1
        assertTrue(lines.any { it.startsWith("2\t1\t") && it.endsWith("http://127.0.0.1/c/2") }, lines.joinToString("\n"))
    }

    @Test
    fun `the glances page fills its template with task counters`() {
        val html = rest.getForObject("/api/system/status/glances", String::class.java)
        assertTrue(html.contains("<div class=\"container\">") && html.contains("Pulsar System Status"))
        // The template is filled with the counter names, and queuedTaskCount is one of them.
        assertTrue(html.contains("queuedTaskCount"))
    }

    @Test
    fun `the X-SQL help lists the functions, the metrics come as JSON and the configuration report masks secrets`() {
        val help = rest.getForObject("/api/system/status/help/xsql", String::class.java)
        assertTrue(help.contains("HARVEST_OPTIONS", ignoreCase = true), help)
        val metrics = rest.getForEntity("/api/system/status/metrics", Map::class.java)
        // The metrics JSON has exactly these four top-level groups.
        assertEquals(setOf("gauges", "counters", "meters", "histograms"), metrics.body!!.keys, metrics.toString())
        val configuration = rest.getForObject("/api/system/status/report/configuration", Map::class.java)
        // A plain property comes through as it is, while the sink password set in the test
        // properties is shown as six asterisks.
        assertEquals("scent" to "******", configuration["spring.application.name"] to configuration["scent.sink.password"])
    }

    @Test
    fun `billing counts requests in Redis, refuses over the minute limit, and resets`() {
        val token = "billing-test-token"
        // Starts from zero for this token, so earlier runs against the same store do not count.
        mockMvc.post("/billing/reset?authToken=$token").andExpect { status { isOk() } }
        // Sixty calls stay within the minute limit; the 61st must throw BillingException.
        repeat(60) { billingService.checkAndRecordUsage(token) }
        assertFailsWith<BillingException> { billingService.checkAndRecordUsage(token) }
        mockMvc.get("/billing/api/usage?authToken=$token").andExpect {
            // The refused call is still counted, so the minute count is 61 against a limit of 60.
            jsonPath("$.minuteCount") { value(61) }
            jsonPath("$.minuteLimit") { value(60) }
        }
        // Resets again; the usage read after it must report a daily count of 0.
        mockMvc.post("/billing/reset?authToken=$token")
        mockMvc.get("/billing/api/usage?authToken=$token").andExpect { jsonPath("$.dailyCount") { value(0) } }
    }

    @Test
    fun `a user's dashboard, task count and downloads come from the saved tasks, and a bad token from afar is refused`() {
        val token = "user-test-token"
        // The user is saved with a local address, so the bad-token check at the end differs only
        // by its remote address.
        userRepository.save(User(token, "127.0.0.1"))
        // Three tasks: two with status 200 that are done, and one with 201 that is still pending.
        listOf(200, 200, 201).forEach { taskHistory.saveCascaded(ScrapeTask(token, statusCode = it, isDone = it != 201)) }
        val dayAgo = Instant.now().minus(Duration.ofDays(1))
        // A fourth task in the monthly history, dated a day back, so it falls on another day than
        // the three above.
        monthlyHistoryRepository.save(ScrapeTaskMonthlyHistory(null, token, ScrapeTask(token, statusCode = 200), createdAt = dayAgo))
        mockMvc.get("/api/users/$token/dashboard?refresh=true").andExpect {
            jsonPath("$.profile.visitCounter.maxVisitsPDay") { value(1000) }
            // Today's summary counts the three saved tasks; the two with status 200 are the
            // successes and the 201 task is pending.
            jsonPath("$.dailySummary[0].count") { value(3) }
            jsonPath("$.dailySummary[0].successCount") { value(2) }
            jsonPath("$.hourlySummary[0].pendingCount") { value(1) }
        }
        // The count is 4: the three tasks plus the one in the monthly history.
        mockMvc.get("/api/users/$token/count").andExpect { content { string("4") } }
        // tasks still at 201 are not downloaded
        mockMvc.get("/api/users/$token/download").andExpect { jsonPath("$.content.length()") { value(3) } }
        // tasks per year, day and hour
        mockMvc.get("/api/users/$token/tasks/aggregation/counts").andExpect { jsonPath("$[*].count") { value(containsInAnyOrder(3, 1)) } }
        // The request post-processor sets a non-local remote address, and with the malformed token
        // bad! the route answers 401.
        mockMvc.get("/api/users/bad!/dashboard") { with(RequestPostProcessor { it.remoteAddr = "10.0.0.2"; it }) }
            .andExpect { status { isUnauthorized() } }
    }

    @Test
    fun `w3doc gives a page from this machine with its links proxied, a fragment of it, and the saved task's fields as its model`() {
        LoadTestPages().use { pages ->
            val url = "${pages.base}/a.html"
            // The {u} variable is expanded and encoded by the template, so the url's own
            // characters reach the route intact.
            val html = rest.getForObject("/api/vs/w3doc?authToken=w3doc-token&url={u}", String::class.java, url)
            // Links are rewritten through the proxy, and each keeps its target in
            // data-original-href.
            assertTrue(html.contains("First paragraph") && html.contains("data-original-href=\"${pages.base}/b.html\""), html)
            // proxied links carry the page options, not the token
            assertTrue("w3doc-token" !in html, html)
            // pages on this machine are refused unless the setting allows them
            assertTrue(LoadServiceV1().loadDocument(url, null, noScripts = true).isNil)
            val request = mapOf("authToken" to "w3doc-token", "url" to url, "fragmentCss" to "p", "minimal" to true)
            // fragmentCss p together with minimal returns only the matching paragraph's HTML.
            assertEquals("<p>First paragraph</p>", rest.postForObject("/api/vs/w3doc/query", request, String::class.java).trim())
            val fields = listOf(mapOf<String, Any>("title" to "Page A"))
            // The saved task's resultSet becomes the page model, keyed by token and url.
            taskHistory.saveCascaded(ScrapeTask("w3doc-token", url = url, detail = ScrapeTaskDetail(resultSet = fields)))
            assertEquals(fields, rest.getForObject("/api/vs/w3doc/model?authToken=w3doc-token&url={u}", List::class.java, url))
            // Without an authToken the models route returns an empty list.
            assertEquals(listOf<Any>(), rest.getForObject("/api/vs/w3doc/models?url={u}", List::class.java, url))
        }
    }

    @Test
    fun `annotation pages carry the annotation scripts, and labels given to a page's elements are stored with it`() {
        LoadTestPages().use { pages ->
            val url = "${pages.base}/b.html"
            val html = rest.getForObject("/api/annotate-tasks/query?authToken=t&url={u}", String::class.java, url)
            assertTrue(html.contains("Title B") && html.contains("<script src=\"/js/annotation.js\">"), html)
            // The panel takes the url Base64-encoded in the URL-safe alphabet, so slashes and
            // colons do not break the query string.
            val base64Url = Base64.getUrlEncoder().encodeToString(url.toByteArray())
            assertTrue(rest.getForObject("/w/pro/annotate/panel?authToken=t&url=$base64Url", String::class.java).contains("/css/layui.css"))
            assertTrue(rest.getForObject("/js/annotation.js", String::class.java).contains("/api/annotate"))
            // The vi box string becomes the key and the label its value; the same map must come
            // back from the query route.
            val annotations = listOf(mapOf("vi" to "0 0 600 50", "label" to "title"))
            val labels = rest.postForObject("/api/annotate", mapOf("authToken" to "t", "url" to url, "annotations" to annotations), Map::class.java)
            assertEquals(mapOf("0 0 600 50" to "title"), labels)
            assertEquals(labels, rest.getForObject("/api/annotate/query?authToken=t&url={u}", Map::class.java, url))
        }
    }

    companion object {
        /**
         * Picked when the class loads, so the property source below and stop both use the same
         * port.
         */
        private val port = ServerSocket(0).use { it.localPort }

        @JvmStatic
        @DynamicPropertySource
        fun mongo(registry: DynamicPropertyRegistry) {
            // Started from the property-source hook, which runs before the context is built, so
            // MongoDB listens before the repositories connect.
            MongoLauncher.start(port)
            registry.add("spring.data.mongodb.port") { port }
        }

        @JvmStatic
        @AfterAll
        fun stop() = MongoLauncher.stop(port)
    }
}
