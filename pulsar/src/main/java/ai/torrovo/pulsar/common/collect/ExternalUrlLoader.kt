package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.urls.UrlAware

/**
 * Saves urls to a store outside of memory, by topic, and loads them back.
 */
interface ExternalUrlLoader {
    /** Forgets the load and count state kept in memory. */
    fun reset()

    fun save(url: UrlAware, topic: UrlTopic)

    fun saveAll(urls: Iterable<UrlAware>, topic: UrlTopic)

    fun countRemaining(): Int

    fun countRemaining(topic: UrlTopic): Int

    /** Whether the topic may be loaded now. */
    fun isLoadDue(topic: UrlTopic): Boolean = true

    /** Tells the loader that a load of the topic starts now. */
    fun markLoaded(topic: UrlTopic) {}

    /**
     * Loads up to [size] urls of the topic right away, transforms them and adds them to [sink].
     */
    fun <T> loadToNow(sink: MutableCollection<T>, size: Int, topic: UrlTopic, transformer: (UrlAware) -> T): Collection<T>

    /** Deletes the urls of the topic from the store and returns how many were deleted. */
    fun deleteAll(topic: UrlTopic): Long
}
