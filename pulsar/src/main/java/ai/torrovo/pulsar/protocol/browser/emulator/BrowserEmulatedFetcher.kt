/*
 * Fetches one page per call in a browser: fetchDeferred picks the next privacy context, runs
 * browse with a driver from that context's pool, and records the outcome on the context. browse
 * calls the page's browse handlers around navigation and builds the response from the driver's
 * page source, status code and content type. Failures other than cancellation become a failed
 * response instead of propagating.
 */
package ai.torrovo.pulsar.protocol.browser.emulator

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.persist.ProtocolStatus
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.crawl.fetch.FetchResponse
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyManager
import org.slf4j.LoggerFactory
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fetches pages the way a person does, in a browser: in the next privacy context, with a driver of its browser,
 * calling the page's browse event handlers along the way.
 */
class BrowserEmulatedFetcher(
    val privacyManager: PrivacyManager,
    val driverPoolManager: WebDriverPoolManager,
    val conf: ImmutableConfig
) {
    private val logger = LoggerFactory.getLogger(BrowserEmulatedFetcher::class.java)

    suspend fun fetchDeferred(page: WebPage): FetchResponse {
        val context = privacyManager.computeNextContext()
        val response = try {
            driverPoolManager.run(context, page) { driver -> browse(page, driver) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; it is an Exception too, so the
            // catch below would otherwise turn it into a failed response.
            throw e
        } catch (e: Exception) {
            logger.warn("Failed to fetch {} | {}", page.url, e.toString())
            FetchResponse(ProtocolStatus.failed(e))
        }

        // Every response, including one built from a caught exception, counts on this context as
        // either a success or a failure.
        if (response.status.isSuccess) context.numSuccesses.incrementAndGet() else context.numFailures.incrementAndGet()
        return response
    }

    private suspend fun browse(page: WebPage, driver: WebDriver): FetchResponse {
        val handlers = page.options.eventHandlers.browseEventHandlers
        // onWillFetch runs before navigation and onDocumentActuallyReady after navigateTo returns,
        // so handlers act on the page in those two states.
        handlers.onWillFetch(page, driver)
        driver.navigateTo(page.url)
        handlers.onDocumentActuallyReady(page, driver)
        // A null page source gives null content rather than an empty array.
        val content = driver.pageSource()?.toByteArray(Charsets.UTF_8)
        return FetchResponse(ProtocolStatus.fromHttpCode(driver.statusCode), content, driver.contentType)
    }
}
