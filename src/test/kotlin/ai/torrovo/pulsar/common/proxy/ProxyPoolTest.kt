/*
 * Tests parsing proxy entries from a text list and the take-and-retire cycle of ProxyPool.
 */
package ai.torrovo.pulsar.common.proxy

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class ProxyPoolTest {
    @Test
    fun parsedProxiesAreTakenUntilRetired() {
        // Comment and blank lines, a port above 65535 and plain text parse to null. A URL with
        // user info gives a username and password.
        val text = "# vendor list\n127.0.0.1:8001\nhttp://u:p@127.0.0.2:8002\n\n127.0.0.3:99999\nno proxy here"
        val proxies = text.lines().mapNotNull { ProxyEntry.parse(it) }
        assertEquals(listOf("127.0.0.1:8001", "127.0.0.2:8002"), proxies.map { it.hostPort })
        assertEquals("u", proxies[1].username)
        assertEquals("p", proxies[1].password)

        val pool = ProxyPool()
        proxies.forEach { pool.offer(it) }
        // take returns proxies in the order they were offered.
        val first = pool.take()!!
        pool.retire(first)
        assertFalse(first.isWorking)
        // a retired proxy, even as a new entry of the same host and port, is not taken again
        assertFalse(pool.offer(ProxyEntry("127.0.0.1", 8001)))
        assertEquals(proxies[1], pool.take())
        // Both proxies have been taken, so the pool is empty and take returns null.
        assertNull(pool.take())
    }
}
