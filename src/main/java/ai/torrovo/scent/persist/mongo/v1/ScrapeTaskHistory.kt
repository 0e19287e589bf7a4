/*
 * Stores a snapshot of a ScrapeTask as a document whose id defaults to the task's own id.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant

import org.springframework.data.annotation.Id

data class ScrapeTaskHistory(
    @Id var id: String? = null,
    var authToken: String,
    var task: ScrapeTask,
    var createdAt: Instant = Instant.now(),
) : HasScrapeTask {
    constructor(task: ScrapeTask) : this(task.id, task.authToken, task, )

    /**
     * Mutates the wrapped task, setting its id to this record's id, then returns it.
     */
    override val identifiedTask get() = task.also { it.id = id }
}
