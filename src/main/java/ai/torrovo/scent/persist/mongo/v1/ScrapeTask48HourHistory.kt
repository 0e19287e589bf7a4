/*
 * Stores a dated copy of a ScrapeTask under its own id and auth token, and hands the task back
 * carrying that id.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant
import org.springframework.data.annotation.Id
import org.springframework.data.mongodb.core.index.CompoundIndex
import org.springframework.data.mongodb.core.index.CompoundIndexes
import org.springframework.data.mongodb.core.index.Indexed

/**
 * Ascending token with descending createdAt serves per-token newest-first lookups.
 */
@CompoundIndexes(
        CompoundIndex(name = "authToken_createdAt", def = "{'authToken': 1, 'createdAt': -1}")
)
data class ScrapeTask48HourHistory(
        @Id
        var id: String? = null,
        @Indexed
        var authToken: String,
        var task: ScrapeTask,
        @Indexed
        var createdAt: Instant = Instant.now()
) : HasScrapeTask {
    /**
     * Reuses the task's id and token, but createdAt is the current time, not the task's.
     */
    constructor(task: ScrapeTask): this(task.id, task.authToken, task)

    /**
     * Overwrites task.id with the record's id on each read.
     */
    override val identifiedTask: ScrapeTask get() {
        task.id = this.id
        return task
    }
}
