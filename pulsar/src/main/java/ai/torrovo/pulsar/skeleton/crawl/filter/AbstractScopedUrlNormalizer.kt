package ai.torrovo.pulsar.skeleton.crawl.filter

import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.common.urls.preprocess.UrlNormalizer

/**
 * A normalizer for the urls of one kind (of a site, say): an url it is relevant to is normalized, or dropped
 * (null); any other url is left as it is.
 */
abstract class AbstractScopedUrlNormalizer(val scope: String = "") : UrlNormalizer {
    abstract fun isRelevant(url: String, scope: String): Boolean

    abstract fun normalize(url: String, scope: String): String?

    override fun invoke(url: String): String? = if (isRelevant(url, scope)) normalize(url, scope) else url

    fun normalize(url: String): String? = invoke(url)

    /** the link with its url normalized, the original url kept as its href; null if the url is dropped */
    fun normalize(link: Hyperlink): Hyperlink? {
        val url = invoke(link.url) ?: return null
        return Hyperlink(url, link.text, link.order, link.referrer, link.args, link.href ?: link.url, link.priority)
    }
}
