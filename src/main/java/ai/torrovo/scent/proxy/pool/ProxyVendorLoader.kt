/*
 * Fetches the vendor list with one GET, parses it with DefaultProxyParser and drops banned hosts.
 * A blank url or a non-200 answer gives an empty list, and errors from send are not caught.
 */
package ai.torrovo.scent.proxy.pool

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import ai.torrovo.scent.proxy.pool.vendor.DefaultProxyParser
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Loads proxies from the vendor's API (`proxy.vendor.url`), which answers one proxy per line. Proxies whose host starts
 * with a banned segment (`proxy.banned.segments`, comma separated, e.g. "10.1.") are left out.
 */
class ProxyVendorLoader(conf: ImmutableConfig) {
    private val logger = LoggerFactory.getLogger(ProxyVendorLoader::class.java)
    private val vendorUrl = conf.get("proxy.vendor.url", "")
    /**
     * NO_PROXY keeps this request off any default ProxySelector, so loading never goes through the
     * pool it fills.
     */
    private val client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build()

    /**
     * Empty entries are dropped because startsWith("") holds for every host; segment "10.1." drops
     * host 10.1.2.3.
     */
    val bannedSegments: Set<String> = conf.getStrings("proxy.banned.segments").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    fun load(): List<ProxyEntry> {
        if (vendorUrl.isBlank()) {
            return listOf()
        }
        val request = HttpRequest.newBuilder(URI.create(vendorUrl)).GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) {
            logger.warn("Proxy vendor answers {} | {}", response.statusCode(), vendorUrl)
            return listOf()
        }
        return DefaultProxyParser().parse(response.body(), "").filter { proxy -> bannedSegments.none { proxy.host.startsWith(it) } }
    }
}
