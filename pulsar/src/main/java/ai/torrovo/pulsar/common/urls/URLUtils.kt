package ai.torrovo.pulsar.common.urls

import com.google.common.net.InternetDomainName
import java.net.URI
import java.net.URL

object URLUtils {
    /** The host of the urls that stand for work items rather than pages, e.g. degenerate scrape tasks. */
    const val INTERNAL_HOST = "internal.pulsar.torrovo.ai"

    /**
     * Splits a configured url, "url -arg value ...", at its first whitespace into the url and the
     * arguments; the arguments are "" if there are none.
     */
    fun splitUrlArgs(configuredUrl: String): Pair<String, String> {
        val s = configuredUrl.trim()
        val i = s.indexOfFirst { it.isWhitespace() }
        return if (i < 0) s to "" else s.substring(0, i) to s.substring(i).trim()
    }

    fun getURLOrNull(url: String?): URL? {
        return url?.let { runCatching { URL(it) }.getOrNull() }
    }

    /**
     * Whether [url] parses as a url of any protocol Java knows.
     */
    fun isValidUrl(url: String?): Boolean = getURLOrNull(url) != null

    /**
     * Whether [url] is a well-formed absolute http(s) url with a host, strictly by RFC 3986 (no
     * spaces or other illegal characters).
     */
    fun isStandard(url: String?): Boolean {
        if (url == null) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in listOf("http", "https") && !uri.host.isNullOrBlank()
    }

    fun isInternal(url: String): Boolean = getURLOrNull(url)?.host == INTERNAL_HOST

    /**
     * The scheme, host and port of [url], e.g. "https://www.example.com:8080".
     *
     * @throws IllegalArgumentException if [url] is malformed
     */
    fun getOrigin(url: String): String {
        val u = getURLOrNull(url) ?: throw IllegalArgumentException("Malformed url | $url")
        val port = if (u.port == -1) "" else ":${u.port}"
        return "${u.protocol}://${u.host}$port"
    }

    /**
     * The domain just below the public suffix of the url's host, e.g. "example.co.uk" for
     * "https://shop.example.co.uk/a"; null if the url is malformed, its host is an ip address or
     * it has no public suffix.
     */
    fun getTopPrivateDomainOrNull(url: String): String? {
        val host = getURLOrNull(url)?.host?.takeIf { InternetDomainName.isValid(it) } ?: return null
        val domain = InternetDomainName.from(host)
        return if (domain.isUnderPublicSuffix) domain.topPrivateDomain().toString() else null
    }
}
