package ai.torrovo.pulsar.skeleton.crawl.common

import ai.torrovo.pulsar.common.urls.URLUtils
import com.google.common.net.InternetDomainName

object InternalURLUtil {
    /**
     * The registrable domain of the url's host, e.g. `amazon.com` for `https://www.amazon.com/dp/1`; the host itself
     * if it has no public suffix (an IP address, localhost); null if the url is not valid.
     */
    fun getDomainName(url: String): String? {
        val host = URLUtils.getURLOrNull(url)?.host?.takeIf { it.isNotEmpty() } ?: return null
        if (!InternetDomainName.isValid(host)) return host
        val name = InternetDomainName.from(host)
        return if (name.isUnderPublicSuffix) name.topPrivateDomain().toString() else host
    }
}
