package ai.torrovo.scent.common.sites.amazon

import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.skeleton.crawl.filter.AbstractScopedUrlNormalizer

class AmazonAsinUrlNormalizer: AbstractScopedUrlNormalizer() {
    override fun isRelevant(url: String, scope: String): Boolean {
        return AmazonUrls.isItemPage(url)
    }

    /**
     * Returns null if the URL cannot be parsed or has no ASIN; otherwise keeps only scheme,
     * authority (host and port) and /dp/ASIN.
     */
    override fun normalize(url: String, scope: String): String? {
        val u = URLUtils.getURLOrNull(url) ?: return null
        val asin = AmazonUrls.findAsin(url) ?: return null
        return "${u.protocol}://${u.authority}/dp/$asin"
    }
}
