/*
 * Holds the reply for one scrape task, filled from a ScrapeTask at construction or later by
 * updateBy, which overwrites the same fields in place and returns the task paired with this
 * object. compact() keeps everything except estimatedWaitTime, message and the body-declared
 * values.
 */
package ai.torrovo.scent.crawl.serialize

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.persist.ProtocolStatus
import ai.torrovo.scent.common.Runtimes
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import java.time.Instant

data class ScrapeResponse(
    var id: String? = null,
    var statusCode: Int = 201,
    var pageStatusCode: Int = 201,
    var pageContentBytes: Int = 0,
    var isDone: Boolean = false,
    var estimatedWaitTime: Long = -1,
    var url: String? = null,
    var resultSet: List<Map<String, Any>>? = null,
    var collectionId: Int = 0,
) {
    /**
     * These three and message are declared in the body, so the data class's equals, hashCode,
     * toString and copy ignore them, and timestamp stays fixed at when the instance was created.
     */
    val version: String = "20210320"
    val timestamp = Instant.now().toString()
    val hostname = Runtimes.getTwistedHostname()

    var message: String? = null

    constructor(task: ScrapeTask): this() {
        id = task.id
        statusCode = task.statusCode
        pageStatusCode = task.pageStatusCode
        pageContentBytes = task.contentLength
        isDone = task.isDone
        url = task.url
        resultSet = task.detail?.resultSet
        message = task.message
    }

    fun getStatus() = ResourceStatus.getStatusText(statusCode)

    fun getPageStatus() = ProtocolStatus.getMinorName(pageStatusCode)

    fun updateBy(task: ScrapeTask): Pair<ScrapeTask, ScrapeResponse> {
        statusCode = task.statusCode
        pageStatusCode = task.pageStatusCode
        pageContentBytes = task.contentLength
        url = task.url
        resultSet = task.detail?.resultSet
        isDone = task.isDone
        message = task.message

        return task to this
    }

    fun appendMessage(msg: String) {
        // A null or blank message is replaced; otherwise the new text is joined with one space, so
        // "a" then "b" gives "a b".
        if (message.isNullOrBlank()) this.message = msg else this.message += " $msg"
    }

    fun compact(): CompactedScrapeResponse
            = CompactedScrapeResponse(id, statusCode, pageStatusCode, pageContentBytes,
            isDone, url, resultSet, collectionId)
}
