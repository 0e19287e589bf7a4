/*
 * collectTo wraps each subclass's doCollectTo and counts only the calls that yield items, in
 * atomic counters read by collectCount and collectedCount; labels is a concurrent set.
 */
package ai.torrovo.pulsar.common.collect.collector

import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the collect calls and the collected items of a priority data collector.
 */
abstract class AbstractPriorityDataCollector(
    override var name: String,
    override val priority: Int,
) : PriorityDataCollector {
    private val collects = AtomicInteger()
    private val collected = AtomicInteger()

    override val labels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    override val collectCount: Int get() = collects.get()
    override val collectedCount: Int get() = collected.get()

    override fun collectTo(sink: MutableCollection<UrlAware>): Int {
        val n = doCollectTo(sink)
        // An empty collect (n of zero) changes neither counter, so three calls yielding 1, 0 and 1
        // give collectCount 2 and collectedCount 2.
        if (n > 0) {
            collects.incrementAndGet()
            collected.addAndGet(n)
        }
        return n
    }

    protected abstract fun doCollectTo(sink: MutableCollection<UrlAware>): Int

    override fun toString(): String = "$name(priority $priority, size $size/$estimatedSize, collected $collectedCount)"
}
