package ai.torrovo.scent.crawl.urls

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2

/**
 * The load events of a v2 scrape hyperlink: once its page is loaded, the page is parsed, the task's queries run on it
 * ([ScrapeHyperlinkV2.extract]) and the hyperlink completes. Each step is counted in [metrics].
 */
class SinkAwareLoadEventHandlerV2(
    val hyperlink: ScrapeHyperlinkV2,
    val task: ScrapeTaskStatusV2,
    val metrics: SinkAwareHyperlinkMetrics,
) : PageEventHandlers() {
    init {
        loadEventHandlers.onLoaded.addLast { page -> onLoaded(page) }
    }

    private fun onLoaded(page: WebPage) {
        metrics.afterLoad.inc()
        try {
            val document = if (page.protocolStatus.isSuccess) {
                metrics.beforeHtmlParse.inc()
                hyperlink.session.parse(page).also { metrics.afterHtmlParse.inc() }
            } else FeaturedDocument.NIL
            hyperlink.extract(page, document)
        } finally {
            hyperlink.complete(page)
            metrics.afterLoad2.inc()
        }
    }
}
