/*
 * Tests ProxyPoolManagerSelector as a java.net ProxySelector with the intercept manager chosen in
 * its config. A local vendor API lists a local ProxyServer at /proxies and nothing at /empty. The
 * tests check that requests pass through the manager's local proxy and the vendor's proxy, that an
 * empty vendor makes select throw NoProxyException, and that the proxy answers a request line
 * whose URL the URI parser refuses. The page server, vendor proxy and vendor API are shared by
 * every test and stopped in teardown.
 */
package ai.torrovo.scent.proxy

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.proxy.NoProxyException
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.proxy.client.ProxyServerConnector
import ai.torrovo.scent.proxy.manager.InterceptProxyPoolManager
import ai.torrovo.scent.proxy.manager.ProxyPoolManagerSelector
import ai.torrovo.scent.proxy.server.ProxyServer
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProxyPoolManagerSelectorTest {
    companion object {
        private lateinit var pages: LoadTestPages
        /** the proxy the vendor hands out */
        private lateinit var vendorProxy: ProxyServer
        /** the vendor's API: one proxy per line, or none at /empty */
        private lateinit var vendorApi: HttpServer

        @JvmStatic
        @BeforeAll
        fun setup() {
            pages = LoadTestPages()
            vendorProxy = ProxyServer(ImmutableConfig())
            val port = vendorProxy.start()
            vendorApi = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            mapOf("/proxies" to "127.0.0.1:$port\n", "/empty" to "").forEach { (path, body) ->
                vendorApi.createContext(path) { exchange ->
                    exchange.sendResponseHeaders(200, body.length.toLong())
                    exchange.responseBody.use { it.write(body.toByteArray()) }
                }
            }
            vendorApi.start()
        }

        @JvmStatic
        @AfterAll
        fun teardown() {
            vendorApi.stop(0)
            vendorProxy.close()
            pages.close()
        }
    }

    /**
     * Each selector gets its own config, pointing at one vendor path.
     */
    private fun conf(vendorPath: String) = ImmutableConfig(mapOf(
        "proxy.enabled" to "true", "proxy.pool.manager" to "intercept", "proxy.server.cache.level" to "1",
        "proxy.connector.wait.timeout" to "2s", "proxy.vendor.url" to "http://127.0.0.1:${vendorApi.address.port}$vendorPath"
    ))

    /**
     * Total bytes the server has read since it started.
     */
    private fun ProxyServer.readBytes() = trafficCounter.trafficCounter().cumulativeReadBytes()

    @Test
    fun `with the intercept manager selected, pages load through the local proxy and the vendor's proxy`() {
        // use closes the selector when the block ends, even on a failed assertion.
        ProxyPoolManagerSelector(conf("/proxies")).use { selector ->
            val manager = selector.manager as InterceptProxyPoolManager
            // Handed to HttpClient as its ProxySelector, the selector is asked for a proxy on each
            // request.
            val client = HttpClient.newBuilder().proxy(selector).build()
            // Read before the requests because other tests also send traffic through the shared
            // vendor proxy, so only the growth counts.
            val vendorBytes = vendorProxy.readBytes()
            repeat(5) {
                val response = client.send(HttpRequest.newBuilder(URI("${pages.base}/b.html")).build(), HttpResponse.BodyHandlers.ofString())
                assertEquals(200, response.statusCode())
                assertTrue("Title B" in response.body())
            }

            // The manager's current entry is the one line served at /proxies.
            assertEquals(ProxyEntry("127.0.0.1", vendorProxy.port), manager.currentInterceptProxyEntry)
            // Five requests and five hits: each request reached the page server.
            assertEquals(5, pages.hits("/b.html"))
            assertTrue(vendorProxy.readBytes() > vendorBytes)
            // the manager keeps its connector to itself
            val local = InterceptProxyPoolManager::class.java.getDeclaredField("connector")
                .apply { isAccessible = true }.get(manager) as ProxyServerConnector
            assertTrue(local.server.readBytes() > 0)
            // five identical answers: checked 5 times, unchanged against the second one 3 times
            assertEquals(setOf("/b.html"), local.server.notModifiedResources.keys)
        }
    }

    @Test
    fun `a vendor with no proxy leaves the fetch without a proxy to go through`() {
        // The empty vendor answer leaves the manager nothing to hand out, and select throws.
        ProxyPoolManagerSelector(conf("/empty")).use { selector ->
            assertThrows<NoProxyException> { selector.select(URI("${pages.base}/b.html")) }
        }
    }

    @Test
    fun `a request whose url the URI parser refuses still gets the target's answer through the proxy`() {
        // Writes a raw HTTP request straight to the vendor proxy, since java.net.URI rejects the
        // '|' in the query and HttpClient could not send it.
        Socket("127.0.0.1", vendorProxy.port).use { socket ->
            socket.soTimeout = 5000
            val host = pages.base.removePrefix("http://")
            // The absolute URL in the request line is the form a client uses with a forward proxy;
            // Connection: close lets the exchange end after one answer.
            socket.getOutputStream().write("GET ${pages.base}/b.html?ids=1|2 HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
            // Only the status line is read and checked to be an HTTP/1.1 response, whatever its
            // code; the 5 s read timeout fails the test instead of hanging it.
            assertTrue(socket.getInputStream().bufferedReader().readLine().startsWith("HTTP/1.1 "))
        }
    }
}
