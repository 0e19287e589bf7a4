package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.collect.collector.PriorityDataCollector
import ai.torrovo.pulsar.common.collect.collector.UrlCacheCollector
import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Feeds the crawl loop with urls from its collectors, always from the first collector, by
 * priority, that has more. Collectors of the same priority are served in the order they were
 * added. The pool's caches get a collector each when the feeder is created.
 *
 * The iterator's hasNext() is false while every collector is empty, and may turn true again
 * once urls arrive.
 */
open class UrlFeeder(val urlPool: UrlPool) : Iterable<UrlAware> {
    private val priorityCollectors = CopyOnWriteArrayList<PriorityDataCollector>()

    /** The collectors, by priority. */
    val collectors: List<PriorityDataCollector> get() = priorityCollectors

    init {
        val caches = listOf(urlPool.realTimeCache) + urlPool.orderedCaches.values + urlPool.unorderedCaches
        caches.forEach { addCollector(UrlCacheCollector(it)) }
    }

    @Synchronized
    fun addCollector(collector: PriorityDataCollector) {
        val i = priorityCollectors.indexOfFirst { it.priority > collector.priority }
        if (i < 0) priorityCollectors.add(collector) else priorityCollectors.add(i, collector)
    }

    /** Removes the collectors with the given name and returns them. */
    @Synchronized
    fun remove(name: String): List<PriorityDataCollector> {
        val removed = findByName(name)
        priorityCollectors.removeAll(removed.toSet())
        return removed
    }

    fun findByName(name: String): List<PriorityDataCollector> = priorityCollectors.filter { it.name == name }

    /**
     * The estimated number of urls that will be fetched before a url of [priority] added now:
     * the urls of the collectors with the same or a higher priority.
     */
    fun estimatedOrder(priority: Int): Int = priorityCollectors.filter { it.priority <= priority }.sumOf { it.estimatedSize }

    /** Collects the next urls from the first collector that has more. */
    fun collectTo(sink: MutableCollection<UrlAware>): Int {
        return priorityCollectors.firstOrNull { it.hasMore() }?.collectTo(sink) ?: 0
    }

    override fun iterator(): Iterator<UrlAware> = object : Iterator<UrlAware> {
        private val buffer = ArrayDeque<UrlAware>()

        override fun hasNext(): Boolean {
            if (buffer.isEmpty()) {
                collectTo(buffer)
            }
            return buffer.isNotEmpty()
        }

        override fun next(): UrlAware = if (hasNext()) buffer.removeFirst() else throw NoSuchElementException()
    }

    override fun toString(): String = priorityCollectors.joinToString(", ")
}
