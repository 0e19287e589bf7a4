/*
 * Stores a ScrapeTask as a Mongo document with audit timestamps, and returns the task stamped with
 * the document id.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.mongodb.core.index.Indexed

data class ScrapeTaskNormal(
    @Id
    var id: String? = null,
    val task: ScrapeTask,
    @Indexed
    @CreatedDate
    var createdAt: Instant = Instant.now(),
    @LastModifiedDate
    var modifiedAt: Instant = Instant.now()
): HasScrapeTask {
    /**
     * Reuses the task's own id as the document id.
     */
    constructor(task: ScrapeTask): this(task.id, task)

    /**
     * Mutates the wrapped task in place before returning it.
     */
    override val identifiedTask: ScrapeTask get() {
        return task.also { it.id = id }
    }
}
