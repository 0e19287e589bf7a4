package ai.torrovo.scent.common

import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.persist.WebPage
import org.slf4j.LoggerFactory

/**
 * Reads many pages from the page store for the task [name], logging how far it got every 1000 urls.
 */
class WebDbLongTimeTask(val webDb: WebDb, val name: String) {
    private val logger = LoggerFactory.getLogger(WebDbLongTimeTask::class.java)

    /** the stored pages of [urls], reading only [fields]; urls with no stored page are skipped */
    fun getAll(urls: Iterable<UrlAware>, fields: Array<String>): Iterable<WebPage> {
        var n = 0
        return urls.mapNotNull { url ->
            if (++n % 1000 == 0) {
                logger.info("Task <{}> read {} urls from the page store", name, n)
            }
            webDb.getOrNull(url.url, fields)
        }
    }
}
