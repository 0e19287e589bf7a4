package ai.torrovo.scent.rest

import ai.torrovo.pulsar.dom.model.GeoAnchor
import ai.torrovo.scent.boot.autoconfigure.persist.WebNodeRepository
import ai.torrovo.scent.boot.test.ScentTestContextInitializer
import ai.torrovo.scent.dom.web.PlainWebNode
import ai.torrovo.scent.persist.WebNodePersistable
import ai.torrovo.scent.rest.api.common.BillingException
import ai.torrovo.scent.rest.api.service.billing.BillingService
import ai.torrovo.scent.rest.starter.ScentApiApplication
import ai.torrovo.stubs.mongo.MongoLauncher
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
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * The REST routes through the application context that ApiServer starts (MongoDB stand-in, Redis on 127.0.0.1:6379).
 */
@SpringBootTest(classes = [ScentApiApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ContextConfiguration(initializers = [ScentTestContextInitializer::class])
@ActiveProfiles("test")
class RestRoutesTest {
    @Autowired lateinit var mockMvc: MockMvc
    @Autowired lateinit var billingService: BillingService
    @Autowired lateinit var rest: TestRestTemplate
    @Autowired lateinit var webNodeRepository: WebNodeRepository

    @Test
    fun `views render their templates with the model`() {
        mockMvc.get("/").andExpect { status { isOk() }; content { string(containsString("<form action=\"q\"")) } }
        mockMvc.get("/a?u=http://127.0.0.1/x.html").andExpect { content { string(containsString("href=\"http://127.0.0.1/x.html\"")) } }
        mockMvc.get("/help").andExpect { status { isOk() }; content { string(containsString("-expires")) } }
    }

    @Test
    fun `hello and harvest-task routes answer`() {
        // over the running server: the servlet path is the dispatcher's, which a mock request leaves empty
        assertEquals("Hello!", rest.getForObject("/api/hello", String::class.java))
        assertEquals("abc", rest.getForObject("/api/hello/echo/abc", String::class.java))
        assertEquals("/api/ht/path", rest.getForObject("/api/ht/path", String::class.java))
    }

    @Test
    fun `web nodes of a topic come back as a tree, one line each`() {
        val parent = PlainWebNode(GeoAnchor("http://127.0.0.1/c/1", "parent"), mutableListOf(GeoAnchor("http://127.0.0.1/c/2", "child")))
        webNodeRepository.save(WebNodePersistable("t1", parent))
        webNodeRepository.save(WebNodePersistable("t1", PlainWebNode(GeoAnchor("http://127.0.0.1/c/2", "child"))))
        val lines = rest.getForObject("/api/w3/nodes/textual/t1", String::class.java).lines()
        assertTrue(lines.any { it == "### total 2 nodes" })
        // id, parentId, depth, numChildren, ..., url: the child's parent is the node 1
        assertTrue(lines.any { it.startsWith("2\t1\t") && it.endsWith("http://127.0.0.1/c/2") }, lines.joinToString("\n"))
    }

    @Test
    fun `the glances page fills its template with task counters`() {
        val html = rest.getForObject("/api/system/status/glances", String::class.java)
        assertTrue(html.contains("<div class=\"container\">") && html.contains("Pulsar System Status"))
        assertTrue(html.contains("queuedTaskCount"))
    }

    @Test
    fun `billing counts requests in Redis, refuses over the minute limit, and resets`() {
        val token = "billing-test-token"
        mockMvc.post("/billing/reset?authToken=$token").andExpect { status { isOk() } }
        repeat(60) { billingService.checkAndRecordUsage(token) }
        assertFailsWith<BillingException> { billingService.checkAndRecordUsage(token) }
        mockMvc.get("/billing/api/usage?authToken=$token").andExpect {
            jsonPath("$.minuteCount") { value(61) }
            jsonPath("$.minuteLimit") { value(60) }
        }
        mockMvc.post("/billing/reset?authToken=$token")
        mockMvc.get("/billing/api/usage?authToken=$token").andExpect { jsonPath("$.dailyCount") { value(0) } }
    }

    companion object {
        private val port = ServerSocket(0).use { it.localPort }

        @JvmStatic
        @DynamicPropertySource
        fun mongo(registry: DynamicPropertyRegistry) {
            MongoLauncher.start(port)
            registry.add("spring.data.mongodb.port") { port }
        }

        @JvmStatic
        @AfterAll
        fun stop() = MongoLauncher.stop(port)
    }
}
