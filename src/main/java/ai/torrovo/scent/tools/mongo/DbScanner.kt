/*
 * Clears stored page content in two alternative ways. deletePageContent scans pages under a fixed
 * URL prefix through WebDb, keeps those with content and a previous fetch older than the three-day
 * cutoff, nulls their content and saves them through the session. deletePageContent2 queries the
 * page store directly, nulls any non-null content and writes each page back with periodic flushes.
 * The two paths share no state except the construction-time fields.
 */
package ai.torrovo.scent.tools.mongo

import ai.torrovo.pulsar.persist.AutoDetectStorageProvider
import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.pulsar.skeleton.session.AbstractPulsarSession
import ai.torrovo.scent.ScentSession
import org.apache.gora.filter.FilterOp
import org.apache.gora.filter.SingleFieldValueFilter
import org.apache.gora.store.DataStore
import org.slf4j.LoggerFactory
import java.time.Duration
import java.time.Instant

class DbScanner(private val session: ScentSession,
                private val start: Int = 0, private val limit: Int = Int.MAX_VALUE) {
    private val log = LoggerFactory.getLogger(DbScanner::class.java)
    private val scanUrlPrefix = "https://www.amazon.com/"

    private val scanFields = arrayOf(
            GWebPage.Field.PROTOCOL_STATUS,
            GWebPage.Field.PREV_FETCH_TIME,
            GWebPage.Field.CONTENT
    ).map { it.toString() }.toTypedArray()

    private val queryFilter = SingleFieldValueFilter<String, GWebPage>().apply {
        fieldName = GWebPage.Field.CONTENT.name
        filterOp = FilterOp.NOT_EQUALS
        operands.add("*")
        setFilterIfMissing(false)
    }

    /**
     * The cast requires the session to be an AbstractPulsarSession, or construction throws
     * ClassCastException.
     */
    private val webDb = (session as AbstractPulsarSession).context.getBean(WebDb::class) as WebDb

    /**
     * Created on first access, so only deletePageContent2 opens this store.
     */
    val store: DataStore<String, GWebPage> by lazy {
        AutoDetectStorageProvider(session.unmodifiedConfig)
                .createPageStore()
    }

    var count = 0
    val now = Instant.now()
    val days: Long = 3
    /**
     * The cutoff is fixed at construction: an instance built at noon clears only pages last
     * fetched before noon three days earlier.
     */
    val daysBefore = now.minus(Duration.ofDays(days))

    fun deletePageContent() {
        scanSequence().forEach {
            if (it.prevFetchTime.isBefore(daysBefore)) {
                it.content = null
                session.persist(it)

                // Pre-increment logs at exactly 5000, 10000 and so on.
                if (++count % 5000 == 0) {
                    log.info("Deleted page content of {} item pages", count)
                }
            }
        }
    }

    fun deletePageContent2() {
        val query = store.newQuery()
        query.setFields(*scanFields)
        val result = store.execute(query)

        var processed = 0 // count of pages who has been persisted
        var i = 0
        try {
        while (result.next()) {
            val page = result.get()
            // Post-increment logs the 1st, 20001st and later pages, printing 1, 20001 and so on.
            if (i++ % 20000 == 0) {
                log.info(i.toString() + ". " + page.protocolStatus + " " + result.key)
            }

            if (page.content != null) {
                page.content = null
                store.put(result.key, page)

                // Logs when the count was 0, 1000 and so on, so the messages show 1, 1001 and so
                // on.
                if (processed++ % 1000 == 0) {
                    log.info(processed.toString() + ". persist | " + result.key)
                }

                // With 250 writes, flushes happen at 100 and 200, and the final flush below writes
                // the last 50.
                if (processed % 100 == 0) {
                    store.flush()
                }
            }
        }
        store.flush()
        } finally {
            // Runs even if a put or flush throws, so the query result is always closed.
            result.close()
        }
    }

    private fun scanSequence(): Sequence<WebPage> {
        // Pages without content are dropped in memory after the scan, not by the query.
        return webDb.scan(scanUrlPrefix, scanFields).asSequence()
                .filter { it.content != null }
    }
}
