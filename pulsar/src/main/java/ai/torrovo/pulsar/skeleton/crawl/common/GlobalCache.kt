package ai.torrovo.pulsar.skeleton.crawl.common

import ai.torrovo.pulsar.common.collect.ConcurrentUrlPool
import ai.torrovo.pulsar.common.collect.UrlPool
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import java.util.Collections

/**
 * What the crawl shares process-wide: the url pool the crawl loop takes urls from, and the pages and documents
 * loaded lately (at most `global.cache.capacity` of each, the least recently used dropped first).
 */
open class GlobalCache(val conf: ImmutableConfig) {
    private val capacity = conf.getInt("global.cache.capacity", 200)

    open var urlPool: UrlPool = ConcurrentUrlPool(conf)

    val pageCache: MutableMap<String, WebPage> = lruMap()
    val documentCache: MutableMap<String, FeaturedDocument> = lruMap()

    /** keep a page and its document, both by the page's url */
    fun putPDCache(page: WebPage, document: FeaturedDocument) {
        pageCache[page.url] = page
        documentCache[page.url] = document
    }

    fun resetCaches() {
        pageCache.clear()
        documentCache.clear()
    }

    private fun <V> lruMap(): MutableMap<String, V> = Collections.synchronizedMap(object : LinkedHashMap<String, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>) = size > capacity
    })
}
