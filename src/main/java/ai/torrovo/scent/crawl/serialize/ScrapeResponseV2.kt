/*
 * Holds the v2 reply for one scrape task, copying fields from a ScrapeTaskStatusV2 at construction
 * or later by updateBy, which changes this object and returns it paired with the task. Neither
 * path copies a message from the task, so message changes only through appendMessage or direct
 * assignment.
 */
package ai.torrovo.scent.crawl.serialize

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.persist.ProtocolStatus
import ai.torrovo.scent.common.Runtimes
import ai.torrovo.scent.entities.ScrapeResultSet
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import java.time.Instant

data class ScrapeResponseV2(
    var id: String? = null,
    var statusCode: Int = 201,
    var pageStatusCode: Int = 201,
    var pageContentBytes: Int = 0,
    var isDone: Boolean = false,
    var estimatedWaitTime: Long = -1,
    var url: String? = null,
    var resultSets: List<ScrapeResultSet>? = mutableListOf(),
) {
    val version: String = "20210320"
    val timestamp = Instant.now().toString()
    val hostname = Runtimes.getTwistedHostname()

    var message: String? = null

    constructor(task: ScrapeTaskStatusV2): this() {
        id = task.id
        statusCode = task.statusCode
        pageStatusCode = task.pageStatusCode
        pageContentBytes = task.contentLength
        isDone = task.done
        url = task.url
        resultSets = task.resultSets
    }

    fun getStatus() = ResourceStatus.getStatusText(statusCode)

    fun getPageStatus() = ProtocolStatus.getMinorName(pageStatusCode)

    /**
     * estimatedWaitTime keeps its -1 default, because neither the constructor nor this method sets
     * it.
     */
    fun updateBy(task: ScrapeTaskStatusV2): Pair<ScrapeTaskStatusV2, ScrapeResponseV2> {
        statusCode = task.statusCode
        pageStatusCode = task.pageStatusCode
        pageContentBytes = task.contentLength
        url = task.url
        resultSets = task.resultSets
        isDone = task.done

        return task to this
    }

    fun appendMessage(msg: String) {
        if (message.isNullOrBlank()) this.message = msg else this.message += " $msg"
    }
}
