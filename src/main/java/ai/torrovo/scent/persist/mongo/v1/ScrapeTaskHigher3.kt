/*
 * Also mirrors ScrapeTaskHigher: it wraps one ScrapeTask with a document id and audit times, and
 * identifiedTask copies the id back onto the task.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.mongodb.core.index.Indexed

data class ScrapeTaskHigher3(
        @Id
        var id: String? = null,

        val task: ScrapeTask,

        @Indexed @CreatedDate
        var createdAt: Instant = Instant.now(),

        @LastModifiedDate
        var modifiedAt: Instant = Instant.now()
): HasScrapeTask {

        /**
         * The document id starts as the task's own id, and stays null when the task has none.
         */
        constructor(task: ScrapeTask): this(task.id, task)

        /**
         * Returns the wrapped task with its id set to this document's id.
         * */
        override val identifiedTask: ScrapeTask get() {
                // This is a side effect on the wrapped task. Reading the property overwrites
                // task.id each time it is read.
                task.id = id
                return task
        }
}
