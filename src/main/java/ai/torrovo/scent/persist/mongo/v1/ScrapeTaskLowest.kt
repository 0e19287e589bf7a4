/*
 * Stores a ScrapeTask as a Mongo document with an indexed creation time and a modification time,
 * both defaulting to the moment of construction.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.mongodb.core.index.Indexed

data class ScrapeTaskLowest(
    @Id
    var id: String? = null,
    val task: ScrapeTask,
    @Indexed @CreatedDate var createdAt: Instant = Instant.now(),
    @LastModifiedDate var modifiedAt: Instant = Instant.now(),
) : HasScrapeTask {
    /**
     * Reuses the task's id as this record's id, so a task whose id is null yields a record whose
     * id is null.
     */
    constructor(task: ScrapeTask) : this(task.id, task)

    /**
     * Mutates the embedded task's id in place.
     */
    override val identifiedTask get() = task.also { it.id = id }
}
