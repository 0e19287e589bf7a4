/*
 * fetchContentDeferred runs the whole fetch. It calls the fetcher, passes each response through
 * checkSize and loops while the status asks for a retry. Then update writes the status, times,
 * retry count and content into the page, and the outcome is marked in CoreMetrics and logged.
 * fetchContent only wraps it in runBlocking for callers outside coroutines.
 */
package ai.torrovo.pulsar.skeleton.crawl.component

import ai.torrovo.pulsar.persist.ProtocolStatus
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.protocol.browser.emulator.BrowserEmulatedFetcher
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.crawl.CoreMetrics
import ai.torrovo.pulsar.skeleton.crawl.fetch.FetchResponse
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer
import java.time.Instant

/**
 * Fetches a page and writes what the fetch got into it. A fetch whose content is smaller than the
 * load option `-requireSize` fails, and may be retried. A fetch that may succeed if done again is done again
 * at once up to `-nJitRetry` times.
 */
class FetchComponent(val fetcher: BrowserEmulatedFetcher) {
    private val logger = LoggerFactory.getLogger(FetchComponent::class.java)

    fun fetchContent(page: WebPage): WebPage = runBlocking { fetchContentDeferred(page) }

    suspend fun fetchContentDeferred(page: WebPage): WebPage {
        val options = page.options
        var response: FetchResponse
        var tries = 0
        // tries++ is compared before it grows. With nJitRetry = 2, a page that keeps asking for
        // retries is fetched at most 3 times; with 0, once.
        do {
            response = checkSize(fetcher.fetchDeferred(page), options.requireSize)
        } while (response.status.isRetry && tries++ < options.nJitRetry)

        update(page, response)
        CoreMetrics.markFetchTaskDone(response.status.isSuccess)
        logger.info("{}. Fetched {} | {} bytes | {}", page.id, page.protocolStatus, page.contentLength, page.url)
        return page
    }

    private fun checkSize(response: FetchResponse, requireSize: Int): FetchResponse {
        // Null content counts as size 0, so a success without content fails whenever requireSize
        // is positive.
        val size = response.content?.size ?: 0
        if (response.status.isSuccess && size < requireSize) {
            val args = mapOf("size" to size.toString(), "requireSize" to requireSize.toString())
            return FetchResponse(ProtocolStatus(ProtocolStatus.FAILED, ProtocolStatus.SC_RETRY, args), response.content, response.contentType)
        }
        return response
    }

    private fun update(page: WebPage, response: FetchResponse) {
        // Only a fetch time after the epoch is copied to prevFetchTime, so a zero fetch time never
        // overwrites it.
        if (page.fetchTime.toEpochMilli() > 0) {
            page.prevFetchTime = page.fetchTime
        }
        page.fetchTime = Instant.now()
        page.protocolStatus = response.status
        // Counts failed calls in a row: one call adds at most 1, whatever its retries. Fail, fail,
        // succeed gives 1, 2, 0.
        page.fetchRetries = if (response.status.isSuccess) 0 else page.fetchRetries + 1
        // Without content the page keeps its earlier content, length and type, while its status
        // still changes.
        if (response.content != null) {
            page.content = ByteBuffer.wrap(response.content)
            page.contentLength = response.content.size.toLong()
            page.contentType = response.contentType
        }
    }
}
