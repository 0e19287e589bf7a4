/*
 * Applies normalization only to URLs that EBayUrls recognizes as product pages; EBayUrls rewrites
 * them, and a null result means the URL is rejected.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.skeleton.crawl.filter.AbstractScopedUrlNormalizer

class EBayProductUrlNormalizer : AbstractScopedUrlNormalizer() {
    override fun isRelevant(url: String, scope: String): Boolean {
        return EBayUrls.isProductPage(url)
    }

    override fun normalize(url: String, scope: String): String? {
        return EBayUrls.normalizeProductUrl(url)
    }

    fun normalize(link: Hyperlink, scope: String = ""): Hyperlink? {
        val url = normalize(link.url)?: return null
        // The link is changed in place: href keeps the old URL.
        link.href = link.url
        link.url = url
        return link
    }
}
