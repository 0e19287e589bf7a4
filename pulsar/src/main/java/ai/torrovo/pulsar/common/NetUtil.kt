package ai.torrovo.pulsar.common

import java.net.InetSocketAddress
import java.net.Socket

object NetUtil {
    /** Whether a TCP connection to host:port opens within 3 seconds. */
    fun testNetwork(host: String, port: Int): Boolean {
        return runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 3000) } }.isSuccess
    }
}
