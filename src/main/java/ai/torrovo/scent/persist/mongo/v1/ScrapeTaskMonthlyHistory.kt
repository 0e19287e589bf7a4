/*
 * Keeps a ScrapeTask snapshot with a download counter starting at zero, and takes its id from the
 * task by default.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant

import org.springframework.data.annotation.Id

data class ScrapeTaskMonthlyHistory(
    @Id var id: String? = null,
    var authToken: String,
    var task: ScrapeTask,
    var downloadCount: Int = 0,
    var createdAt: Instant = Instant.now(),
) : HasScrapeTask {
    constructor(task: ScrapeTask) : this(task.id, task.authToken, task,)

    /**
     * Overwrites the task's id with this record's id before returning it.
     */
    override val identifiedTask get() = task.also { it.id = id }
}
