package ai.torrovo.pulsar.common.collect.collector

import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.collect.UrlCache
import ai.torrovo.pulsar.common.urls.UrlAware
import java.time.Instant

/**
 * Collects urls from a url cache, one per call, loading the cache from its external store when
 * it runs empty. Past [deadTime] the collector is due to be removed.
 */
open class UrlCacheCollector(
    val urlCache: UrlCache,
    priority: Int = urlCache.priority,
) : AbstractPriorityDataCollector(urlCache.name, priority) {
    var deadTime: Instant = DateTimes.doomsday

    override val size: Int get() = urlCache.size
    override val estimatedSize: Int get() = urlCache.estimatedSize

    override fun hasMore(): Boolean {
        if (urlCache.size == 0) {
            urlCache.load()
        }
        return urlCache.size > 0
    }

    override fun doCollectTo(sink: MutableCollection<UrlAware>): Int {
        val url = urlCache.poll() ?: return 0
        sink.add(url)
        return 1
    }
}
