package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.urls.UrlAware

/**
 * The url caches of a crawler: one per priority level, a real-time cache served before all of
 * them, and caches added at run time.
 */
interface UrlPool {
    /** The caches by priority, the highest (smallest value) first. */
    val orderedCaches: Map<Int, UrlCache>
    /** Caches added at run time, each served at its own priority. */
    val unorderedCaches: MutableList<UrlCache>
    /** Urls to be fetched before all others. */
    val realTimeCache: UrlCache

    /** Creates the caches; the pool creates them on first use otherwise. */
    fun initialize()

    /** Adds the url to the ordered cache of its priority. */
    fun add(url: UrlAware): Boolean

    /** Removes the urls whose deadline has passed from every cache. */
    fun removeDeceased()
}
