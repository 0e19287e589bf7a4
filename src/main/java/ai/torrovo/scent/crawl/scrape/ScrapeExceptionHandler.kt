/*
 * Checks a finished scrape for mismatches between extracted records, page content bytes and status
 * codes, and logs a warning with a short tag when they disagree. Two overloads run the same flow
 * for the v1 and v2 task and response types, and a page with content but no records is also
 * exported to a file whose path is logged.
 */
package ai.torrovo.scent.crawl.scrape

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.files.ext.export
import ai.torrovo.pulsar.skeleton.common.message.PageLoadStatusFormatter
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.crawl.serialize.ScrapeResponseV2
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2

object ScrapeExceptionHandler {
    private val logger = getLogger(ScrapeExceptionHandler::class)

    fun trackIfInconsistent(task: ScrapeTask, response: ScrapeResponse, page: WebPage) {
        var message = ""

        val hasContent = response.pageContentBytes > 0
        val hasRecords = response.resultSet?.isNotEmpty() ?: false

        // Pages with a retry status are skipped entirely, so none of the checks below run for
        // them.
        if (page.protocolStatus.isRetry) return

        if (hasRecords) {
            if (response.pageStatusCode != 200) message = "R!C PSC:${response.pageStatusCode}"
            // This check runs after the page-status check, so when both codes differ from 200 only
            // the SC message is kept; for example, PSC 404 with SC 500 gives "R!C SC:500".
            if (response.statusCode != 200) message = "R!C SC:${response.statusCode}"
        } else if (hasContent) {
            message = "C!R"
            val path = AppFiles.export(page)
            logger.info("{}. {} {} | Exported {}", page.id, message, page.protocolStatus, path)
        }

        // This tag is appended rather than assigned, so it can follow a records message; when
        // there are no records and no content, it is the only tag.
        if (!hasContent && response.pageStatusCode == 200) {
            message += " !C PSC:${response.pageStatusCode}"
        }

        if (message.isNotBlank()) {
            val report = PageLoadStatusFormatter(page, withOptions = true)
            logger.warn("Inconsistent {} {} | {}", message, task.id, report)
        }
    }

    fun trackIfInconsistent(task: ScrapeTaskStatusV2, response: ScrapeResponseV2, page: WebPage) {
        var message = ""

        val hasContent = response.pageContentBytes > 0
        // Unlike v1, result sets count as having records only when at least one set has a
        // non-empty records list, and there is no early return for retries.
        val hasRecords = response.resultSets?.any { !it.records.isNullOrEmpty() } ?: false

        if (hasRecords) {
            if (response.pageStatusCode != 200) message = "R!C PSC:${response.pageStatusCode}"
            if (response.statusCode != 200) message = "R!C SC:${response.statusCode}"
        } else if (hasContent) {
            message = if (response.resultSets == null) "C!R(null)" else "C!R(empty)"
            val path = AppFiles.export(page)
            logger.info("{}. Page has content but no records, exported to {}", page.id, path)
        }

        if (!hasContent && response.pageStatusCode == 200) {
            message += " !C PSC:${response.pageStatusCode}"
        }

        if (message.isNotBlank()) {
            val report = PageLoadStatusFormatter(page, withOptions = true)
            logger.warn("Inconsistent {} {} | {}", message, task.id, report)
        }
    }
}
