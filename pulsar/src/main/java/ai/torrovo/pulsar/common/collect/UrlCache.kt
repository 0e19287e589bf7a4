package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.Queue

/**
 * Urls waiting to be fetched, at one priority.
 */
interface UrlCache {
    val name: String
    /** A smaller value is served earlier, see Priority13. */
    val priority: Int
    /** The in-memory queues of the cache. */
    val queues: List<Queue<UrlAware>>
    /** The number of urls in memory. */
    val size: Int get() = queues.sumOf { it.size }
    /** The number of urls in memory and, estimated, in the external store behind the cache. */
    val estimatedSize: Int get() = size

    fun add(url: UrlAware): Boolean

    /** Takes the next url, or null if there is none in memory. */
    fun poll(): UrlAware?

    /** Fills the memory from the external store, if the cache has one. */
    fun load() {}

    /** Removes the urls whose deadline has passed and returns how many were removed. */
    fun removeDeceased(): Int

    /** Clears the memory. */
    fun clear()

    /** Clears the memory and the external store. */
    fun deepClear() = clear()
}
