/*
 * Runs a whole scent session with the intercept proxy pool manager chosen through system
 * properties. A local vendor API answers with one line naming a local ProxyServer, and the test
 * checks that page fetches pass through both the manager's local proxy and that vendor proxy, also
 * after a pause longer than the idle timeout. The properties are set before any session is created
 * and cleared only after ScentContexts shuts down.
 */
package ai.torrovo.scent.proxy

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.context.ScentContexts
import ai.torrovo.scent.proxy.client.ProxyServerConnector
import ai.torrovo.scent.proxy.manager.InterceptProxyPoolManager
import ai.torrovo.scent.proxy.manager.ProxyPoolManagerSelector
import ai.torrovo.scent.proxy.server.ProxyServer
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProxiedSessionLoadTest {
    companion object {
        private lateinit var pages: LoadTestPages
        /** the proxy the vendor hands out */
        private lateinit var vendorProxy: ProxyServer
        /** the vendor's API, one proxy per line */
        private lateinit var vendorApi: HttpServer
        /**
         * Kept so that teardown clears exactly the properties setup set.
         */
        private lateinit var settings: Map<String, String>

        @JvmStatic
        @BeforeAll
        fun setup() {
            LoadTestPages.startMongo("proxiedSessionLoadTest")
            pages = LoadTestPages()
            vendorProxy = ProxyServer(ImmutableConfig())
            // The port that start() returns becomes the single proxy line the vendor API serves.
            val body = "127.0.0.1:${vendorProxy.start()}\n"
            vendorApi = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            vendorApi.createContext("/proxies") { exchange ->
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            vendorApi.start()
            // The idle timeout of 1s is shorter than the 1.5 s pause in the test; the connector
            // waits at most 2s.
            settings = mapOf(
                "browser.proxy.selector" to ProxyPoolManagerSelector::class.java.name, "proxy.pool.manager" to "intercept",
                "proxy.enabled" to "true", "proxy.idle.timeout" to "1s", "proxy.connector.wait.timeout" to "2s",
                "proxy.vendor.url" to "http://127.0.0.1:${vendorApi.address.port}/proxies"
            )
            settings.forEach { (name, value) -> System.setProperty(name, value) }
        }

        @JvmStatic
        @AfterAll
        fun teardown() {
            ScentContexts.shutdown()
            settings.keys.forEach { System.clearProperty(it) }
            vendorApi.stop(0)
            vendorProxy.close()
            pages.close()
        }
    }

    @Test
    fun `with the intercept manager selected, a session loads pages through the local proxy, also past the idle timeout`() {
        val session = ScentContexts.createSession()
        // The selector comes from the session's driver pool manager; the cast fails if the
        // properties did not take effect.
        val selector = session.context.getBean(WebDriverPoolManager::class).proxySelector as ProxyPoolManagerSelector
        // The connector is a private field, so it is read by reflection; its server's read-byte
        // counter shows traffic through the local proxy.
        val connector = InterceptProxyPoolManager::class.java.getDeclaredField("connector")
            .apply { isAccessible = true }.get(selector.manager) as ProxyServerConnector
        fun localBytes() = connector.server.trafficCounter.trafficCounter().cumulativeReadBytes()

        val a = session.parse(session.load("${pages.base}/a.html", session.options("-i 1d")))
        assertEquals("Page A", a.title)
        val bytes = localBytes()
        assertTrue(bytes > 0)
        assertTrue(vendorProxy.trafficCounter.trafficCounter().cumulativeReadBytes() > 0)

        // no fetch for longer than the idle timeout: the next one still goes through the proxy
        Thread.sleep(1500)
        // b.html has not been loaded before, so this load has to go out, and pages.hits confirms a
        // single fetch.
        session.load("${pages.base}/b.html", session.options("-i 1d"))
        // A count above the one read before the pause shows the second fetch also crossed the
        // local proxy.
        assertTrue(localBytes() > bytes)
        assertEquals(1, pages.hits("/b.html"))
    }
}
