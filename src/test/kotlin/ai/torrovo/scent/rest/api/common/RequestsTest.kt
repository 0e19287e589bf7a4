/*
 * Checks how Requests.getRemoteIP builds a client address from the forwarding headers and the peer
 * address.
 */
package ai.torrovo.scent.rest.api.common

import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockHttpServletRequest
import kotlin.test.assertEquals

class RequestsTest {
    @Test
    fun `the client address takes the first forwarded address and the peer`() {
        val request = MockHttpServletRequest().apply {
            remoteAddr = "127.0.0.9"
            addHeader("X-Forwarded-For", "10.1.2.3, 10.9.9.9")
            addHeader("Proxy-Client-IP", "unknown")
        }
        // Only the first X-Forwarded-For entry is kept, joined to the peer address, and the
        // "unknown" Proxy-Client-IP header adds nothing.
        assertEquals("10.1.2.3, 127.0.0.9", Requests.getRemoteIP(request))
        assertEquals("127.0.0.9", Requests.getRemoteIP(MockHttpServletRequest().apply { remoteAddr = "127.0.0.9" }))
        assertEquals("0.0.0.0", Requests.getRemoteIP(null))
    }
}
