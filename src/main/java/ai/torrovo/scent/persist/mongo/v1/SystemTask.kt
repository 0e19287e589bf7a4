/*
 * Mongo document recording a named task, its host and an integer status, with audit timestamps.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate

data class SystemTask(
    var name: String = "",
    var hostName: String = "",
    var status: Int = 404
) {
    /**
     * Body properties stay out of data-class equals, hashCode and copy.
     */
    @Id
    var id: String? = null
    @CreatedDate
    var createdAt: Instant = Instant.now()
    @LastModifiedDate
    var modifiedAt: Instant = Instant.now()
}
