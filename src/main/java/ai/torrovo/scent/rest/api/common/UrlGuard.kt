/*
 * The constructor rejects a null, blank or non-standard URL with IllegalRequestException;
 * isInternal checks where a URL's host resolves.
 */
package ai.torrovo.scent.rest.api.common

import ai.torrovo.pulsar.common.urls.URLUtils
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

class UrlGuard(url: String?) {
    init {
        if (url.isNullOrBlank()) {
            throw IllegalRequestException("No url is given")
        }
        if (!URLUtils.isStandard(url)) {
            throw IllegalRequestException("Malformed url $url")
        }
    }

    companion object {
        /**
         * Whether the url's host is this machine or an address of a private network.
         * */
        fun isInternal(url: String): Boolean {
            val host = runCatching { URI(url).host }.getOrNull() ?: return false
            // The host is resolved by DNS, and a lookup failure gives no addresses and so false.
            // Masking the first byte with 0xfe matches the IPv6 unique-local range fc00::/7:
            // fd00::1 gives 0xfd and 0xfe = 0xfc.
            return runCatching { InetAddress.getAllByName(host) }.getOrDefault(arrayOf()).any {
                it.isLoopbackAddress || it.isAnyLocalAddress || it.isLinkLocalAddress || it.isSiteLocalAddress
                        || (it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc)
            }
        }
    }
}
