package ai.torrovo.pulsar.common.collect.collector

import ai.torrovo.pulsar.common.urls.UrlAware

/**
 * Collects urls from a source into a sink, a few at a time.
 */
interface DataCollector {
    val name: String
    val labels: MutableSet<String>
    /** The number of items ready in memory. */
    val size: Int
    /** The number of items ready in memory and, estimated, in the external store behind it. */
    val estimatedSize: Int
    val estimatedExternalSize: Int get() = estimatedSize - size
    /** The number of collect calls that yielded items. */
    val collectCount: Int
    /** The number of items collected so far. */
    val collectedCount: Int

    /** Whether the next collect call yields an item; this may load items from the external store. */
    fun hasMore(): Boolean

    /** Collects the next items into [sink] and returns how many were collected. */
    fun collectTo(sink: MutableCollection<UrlAware>): Int
}
