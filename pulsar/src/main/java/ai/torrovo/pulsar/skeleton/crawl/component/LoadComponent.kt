package ai.torrovo.pulsar.skeleton.crawl.component

import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.crawl.common.FetchEntry
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import java.time.Instant

/**
 * Loads a page: from the page store if it is there and fresh, else by a fetch, whose result is stored.
 *
 * A stored page is fetched again when it was never fetched, has no content, is older than the load option
 * `-expires`, or its last fetch failed in a way that may go away (or failed at all with `-ignoreFailure`).
 */
class LoadComponent(val webDb: WebDb, val fetchComponent: FetchComponent) {
    private val logger = LoggerFactory.getLogger(LoadComponent::class.java)

    fun load(normUrl: NormURL): WebPage = runBlocking { loadDeferred(normUrl) }

    suspend fun loadDeferred(normUrl: NormURL): WebPage {
        val options = normUrl.options
        val stored = webDb.getOrNull(normUrl.spec)
        val page = if (stored != null && !shouldFetch(stored, options)) {
            stored.options = options
            logger.debug("{}. Loaded from store | {}", stored.id, stored.url)
            stored
        } else {
            fetch(normUrl, stored)
        }

        options.eventHandlers.loadEventHandlers.onLoaded(page)
        return page
    }

    fun shouldFetch(page: WebPage, options: LoadOptions, now: Instant = Instant.now()): Boolean {
        val status = page.protocolStatus
        return when {
            status.isNotFetched -> true
            status.isFailed -> options.ignoreFailure || status.isRetry || page.fetchTime.plus(options.expires) <= now
            page.persistedContentLength == 0L -> true
            else -> page.fetchTime.plus(options.expires) <= now
        }
    }

    /** store [page]; without `-storeContent`, a copy without the content is stored */
    fun persist(page: WebPage, options: LoadOptions) {
        if (options.storeContent) {
            webDb.put(page)
        } else {
            val copy = GoraWebPage.newWebPage(page.url, page.conf, page.href)
            copy.unsafeCloneGPage(page)
            copy.content = null
            webDb.put(copy)
        }
    }

    private suspend fun fetch(normUrl: NormURL, stored: WebPage?): WebPage {
        val page = stored ?: FetchEntry.createPageShell(normUrl)
        page.args = normUrl.args
        page.options = normUrl.options
        fetchComponent.fetchContentDeferred(page)
        if (normUrl.options.doPersist) {
            persist(page, normUrl.options)
        }
        return page
    }
}
