package ai.torrovo.scent.crawl.urls

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask

/**
 * The load events of a v1 scrape hyperlink: once its page is loaded, the page is parsed, the task's SQL runs on it
 * ([ScrapeHyperlinkVS.extract]) and the hyperlink completes, which commits and persists the task.
 * A page whose fetch failed is not parsed; extract then records the failure status.
 */
class SinkAwareLoadEventHandler(
    val hyperlink: ScrapeHyperlinkVS,
    val task: ScrapeTask,
) : PageEventHandlers() {
    init {
        loadEventHandlers.onLoaded.addLast { page -> onLoaded(page) }
    }

    private fun onLoaded(page: WebPage) {
        try {
            val document = if (page.protocolStatus.isSuccess) hyperlink.session.parse(page) else FeaturedDocument.NIL
            hyperlink.extract(page, document)
        } finally {
            hyperlink.complete(page)
        }
    }
}
