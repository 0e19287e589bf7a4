package ai.torrovo.pulsar.skeleton.crawl.filter

import ai.torrovo.pulsar.common.urls.preprocess.UrlNormalizer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Normalizers applied one after the other, in the order they were added; a null from one drops the url.
 */
class ChainUrlNormalizer : UrlNormalizer {
    private val normalizers = CopyOnWriteArrayList<UrlNormalizer>()

    fun add(normalizer: UrlNormalizer): ChainUrlNormalizer {
        normalizers.add(normalizer)
        return this
    }

    override fun invoke(url: String): String? = normalizers.fold(url as String?) { u, n -> u?.let { n(it) } }
}
