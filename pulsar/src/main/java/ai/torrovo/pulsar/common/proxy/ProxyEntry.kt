package ai.torrovo.pulsar.common.proxy

import java.util.concurrent.atomic.AtomicInteger

/**
 * A proxy server. Two entries are equal when host and port are equal.
 */
class ProxyEntry(
    val host: String,
    val port: Int,
    val username: String? = null,
    val password: String? = null,
) {
    /** The ip the target sites see, once known. */
    var outIp: String = ""
    val numFailedPages = AtomicInteger()
    val numConnectionLosses = AtomicInteger()
    /** Set when the pool retires the proxy; a retired proxy is not working. */
    @Volatile
    var isRetired = false

    val isWorking: Boolean get() = !isRetired
    val hostPort: String get() = "$host:$port"
    val display: String get() = if (outIp.isBlank()) hostPort else "$hostPort($outIp)"
    val metadata: String get() = "failed pages: ${numFailedPages.get()}, lost connections: ${numConnectionLosses.get()}"

    override fun equals(other: Any?): Boolean = other is ProxyEntry && other.host == host && other.port == port

    override fun hashCode(): Int = 31 * host.hashCode() + port

    override fun toString(): String = display

    companion object {
        private val PROXY_LINE = "^(?:[a-zA-Z][a-zA-Z0-9+.-]*://)?(?:([^:@\\s]+):([^@\\s]*)@)?([^:@/\\s]+):(\\d{1,5})/?$".toRegex()

        /**
         * The pages to load through a proxy to see whether it works, from the comma separated
         * system property `proxy.test.urls`; empty if it is not set.
         */
        val TEST_URLS: List<String> = System.getProperty("proxy.test.urls", "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }

        /**
         * Parses a line of the form `[scheme://][username:password@]host:port`; null for a blank
         * line, a comment (#) or anything else that does not match.
         */
        fun parse(line: String): ProxyEntry? {
            val s = line.trim()
            if (s.isEmpty() || s.startsWith("#")) return null
            val m = PROXY_LINE.matchEntire(s) ?: return null
            val (username, password, host, port) = m.destructured
            val p = port.toInt().takeIf { it in 1..65535 } ?: return null
            return ProxyEntry(host, p, username.ifEmpty { null }, password.takeIf { username.isNotEmpty() })
        }
    }
}
