package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.common.warnInterruptible

/**
 * A url cache that holds at most [capacity] urls in memory. Urls added beyond that are saved
 * to the external store through [loader], under the topic named after the cache, and are loaded
 * back when the memory runs empty.
 */
open class LoadingUrlCache(
    name: String,
    priority: Int,
    val capacity: Int,
    val loader: ExternalUrlLoader,
) : ConcurrentUrlCache(name, priority) {
    val topic = UrlTopic(name, 0, priority, capacity)

    override val estimatedSize: Int get() = size + loader.countRemaining(topic)

    override fun add(url: UrlAware): Boolean {
        if (size < capacity) {
            return super.add(url)
        }
        loader.save(url, topic)
        return true
    }

    /**
     * Loads the next urls of the topic when the memory is empty and the loader says a load is
     * due. The loader is called from outside, so that the aspects on its bean (a distributed
     * lock, say) apply. A failed load is logged and tried again when the next load is due.
     */
    override fun load() {
        if (size > 0 || !loader.isLoadDue(topic)) {
            return
        }
        loader.markLoaded(topic)
        try {
            loader.loadToNow(queue, capacity, topic) { it }
        } catch (e: Exception) {
            warnInterruptible(this, e, e.brief("Failed to load topic ${topic.name} - "))
        }
    }

    override fun deepClear() {
        clear()
        loader.deleteAll(topic)
    }
}
