/*
 * Mongo document for a tracked URL with indexed grouping fields and tail-link counters. Identity,
 * hashing and ordering rest on the url string alone, so entries that differ only in label or
 * priority count as equal and sort lexically by url.
 */
package ai.torrovo.scent.persist.mongo.v1

import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.skeleton.common.urls.NormURL

import org.springframework.data.annotation.Id
import org.springframework.data.mongodb.core.index.Indexed

data class TrackedUrl(
    @Indexed
    var url: String = "",
    @Indexed
    var label: String? = null,
    @Indexed
    var group: Int = 0,
    @Indexed
    var priority: Int = 0,
    @Indexed
    var partition: Int = 0,
    var args: String? = null,
    var referrer: String? = null,
    var anchorText: String? = null,
    var order: Int = 0,
): Comparable<TrackedUrl> {
    @Id
    var id: String? = null
    var statusCode: Int = 201
    var numTotalTailLinks: Int = 0
    var numFetchedTailLinks: Int = 0

    /**
     * Hashes only the url, so it stays consistent with equals.
     */
    override fun hashCode(): Int = url.hashCode()

    /**
     * Also reports equal to a String, UrlAware or NormURL whose url or spec matches this url.
     */
    override fun equals(other: Any?): Boolean {
        return other === this
                || other is TrackedUrl && other.url == url
                || other is String && other == url
                || other is UrlAware && other.url == url
                || other is NormURL && other.spec == url
    }

    /**
     * Plain string order on url, with id and priority playing no part.
     */
    override fun compareTo(other: TrackedUrl): Int = url.compareTo(other.url)

    companion object {
        /** Splits a configured url into the url and its trailing args. */
        fun parse(configuredUrl: String): TrackedUrl {
            val (url, args) = URLUtils.splitUrlArgs(configuredUrl)
            return TrackedUrl(url, args = args)
        }
    }
}
