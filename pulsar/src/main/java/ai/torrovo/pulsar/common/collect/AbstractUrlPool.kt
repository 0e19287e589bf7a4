package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A url pool with one ordered cache for each Priority13 level.
 */
abstract class AbstractUrlPool(val conf: ImmutableConfig) : UrlPool {
    private val caches: TreeMap<Int, UrlCache> by lazy {
        Priority13.entries.associateTo(TreeMap()) { it.value to createCache(it.name, it.value) }
    }

    override val orderedCaches: Map<Int, UrlCache> get() = caches

    override val unorderedCaches: MutableList<UrlCache> = CopyOnWriteArrayList()

    override val realTimeCache: UrlCache by lazy { ConcurrentUrlCache("realtime", Priority13.HIGHEST.value) }

    protected abstract fun createCache(name: String, priority: Int): UrlCache

    override fun initialize() {
        caches
        realTimeCache
    }

    /**
     * A priority between two levels goes to the higher level (the smaller value); one above
     * HIGHEST goes to HIGHEST.
     */
    override fun add(url: UrlAware): Boolean {
        val cache = (caches.floorEntry(url.priority) ?: caches.firstEntry()).value
        return cache.add(url)
    }

    override fun removeDeceased() {
        (caches.values + unorderedCaches + realTimeCache).forEach { it.removeDeceased() }
    }
}
