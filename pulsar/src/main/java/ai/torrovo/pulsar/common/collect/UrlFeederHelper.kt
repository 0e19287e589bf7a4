package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.collect.collector.PriorityDataCollector
import ai.torrovo.pulsar.common.collect.collector.QueueCollector
import ai.torrovo.pulsar.common.collect.collector.UrlCacheCollector
import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.Queue

/**
 * Creates collectors in a url feeder and removes them.
 */
class UrlFeederHelper(val feeder: UrlFeeder) {
    /** Adds a collector that serves the urls of [queue]. */
    fun create(name: String, priority: Int, queue: Queue<UrlAware>): QueueCollector {
        return QueueCollector(queue, priority, name).also { feeder.addCollector(it) }
    }

    /**
     * Adds a collector that serves the urls the loader holds under the topic [name], see
     * [LoadingUrlCache].
     */
    fun create(name: String, priority: Int, loader: ExternalUrlLoader): UrlCacheCollector {
        val cache = LoadingUrlCache(name, priority, DEFAULT_CAPACITY, loader)
        return UrlCacheCollector(cache).also { feeder.addCollector(it) }
    }

    fun remove(name: String): List<PriorityDataCollector> = feeder.remove(name)

    /** Removes every collector whose name contains [name]. */
    fun removeAllLike(name: String) {
        feeder.collectors.map { it.name }.filter { name in it }.distinct().forEach { feeder.remove(it) }
    }

    companion object {
        /** The number of urls a loader-backed collector holds in memory. */
        const val DEFAULT_CAPACITY = 1000
    }
}
