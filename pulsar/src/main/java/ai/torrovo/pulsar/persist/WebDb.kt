/*
 * Wraps a Gora store of GWebPage records keyed by url and hands out GoraWebPage objects built with
 * conf.toVolatileConfig(). The store is made on first access through AutoDetectStorageProvider,
 * and close only closes it if it was made, so a WebDb that is never used opens nothing. Reads box
 * the raw record; put writes the record back under the page url; query turns a Gora key-range
 * query into a lazy iterator of pages.
 */
package ai.torrovo.pulsar.persist

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.persist.gora.db.DbQuery
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import org.apache.gora.store.DataStore
import org.slf4j.LoggerFactory

/**
 * The page store: web pages by url.
 */
class WebDb(val conf: ImmutableConfig) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(WebDb::class.java)

    private val lazyDataStore = lazy { AutoDetectStorageProvider(conf).createPageStore() }

    /** the store, opened on first use */
    val dataStore: DataStore<String, GWebPage> by lazyDataStore

    private val volatileConfig get() = conf.toVolatileConfig()

    /** the page stored under [url], or null if there is none */
    fun getOrNull(url: String, fields: Array<String>? = null): WebPage? {
        val page = if (fields == null) dataStore.get(url) else dataStore.get(url, fields)
        return page?.let { GoraWebPage.box(url, it, volatileConfig) }
    }

    fun get(url: String, fields: Array<String>? = null): WebPage = getOrNull(url, fields) ?: GoraWebPage.NIL

    fun exists(url: String) = dataStore.exists(url)

    fun put(page: WebPage) {
        if (page.isNil || page.isInternal) {
            logger.warn("Not storing internal page {}", page.url)
            return
        }
        dataStore.put(page.url, page.page)
    }

    fun delete(url: String) = dataStore.delete(url)

    fun flush() = dataStore.flush()

    /** the pages whose url starts with [urlBase] */
    fun scan(urlBase: String): Iterator<WebPage> = scan(urlBase, arrayOf())

    fun scan(urlBase: String, fields: Array<String>): Iterator<WebPage> = query(DbQuery(urlBase, fields = fields.toHashSet()))

    fun query(query: DbQuery): Iterator<WebPage> {
        val q = dataStore.newQuery()
        if (query.url.isNotEmpty()) {
            q.setKeyRange(query.url, query.url + '\uFFFF')
        }
        if (query.fields.isNotEmpty()) {
            q.setFields(*query.fields.toTypedArray())
        }
        if (query.limit != Int.MAX_VALUE) {
            // The store is asked for startRow + limit rows and the first startRow are dropped
            // below; e.g. startRow 10 and limit 5 read 15 rows and yield rows 10 to 14.
            q.limit = query.startRow.toLong() + query.limit
        }
        val result = q.execute()
        val conf = volatileConfig
        var row = 0
        return generateSequence {
            // The result is closed only once it runs out, when the sequence ends by returning
            // null.
            if (result.next()) GoraWebPage.box(result.key, result.get(), conf) else { result.close(); null }
        }.filter { row++ >= query.startRow }.iterator()
    }

    override fun close() {
        // Checking isInitialized keeps close from opening the store just to close it.
        if (lazyDataStore.isInitialized()) {
            dataStore.close()
        }
    }
}
