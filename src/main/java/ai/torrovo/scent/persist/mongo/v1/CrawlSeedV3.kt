/*
 * Spring Data MongoDB document for one crawl seed: a URL with its args, referrer, anchor text,
 * label and order, tied to a job, group, priority and status code, with a done flag and timestamps
 * marked for auditing.
 */
package ai.torrovo.scent.persist.mongo.v1

import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2

import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.mongodb.core.index.CompoundIndex
import org.springframework.data.mongodb.core.index.CompoundIndexes
import org.springframework.data.mongodb.core.index.Indexed

/**
 * The index is ascending on jobId, group, priority, then statusCode, so queries filtering on jobId
 * alone or on a leading prefix of these fields can use it.
 */
@CompoundIndexes(
    CompoundIndex(
        def = "{'jobId': 1, 'group': 1, 'priority': 1, 'statusCode': 1}",
        name = "jobId_group_priority_statusCode"
    )
)
data class CrawlSeedV3(
    var url: String = "",
    var args: String? = null,
    var referrer: String? = null,
    var anchorText: String? = null,
    var label: String? = null,
    var order: Int = 0,
    var jobId: String = "",
    var group: Int = 0,
    var priority: Int = 0,
    var statusCode: Int = 201,
    @Id var id: String? = null,
    var done: Boolean = false,
    @CreatedDate @Indexed var createdAt: Instant = Instant.now(),
    @LastModifiedDate var modifiedAt: Instant = Instant.now(),
) {
    /**
     * Declared in the body rather than the constructor, so the data class equals, hashCode, copy
     * and toString ignore both task fields.
     */
    var taskV1: ScrapeTask? = null
    var taskV2: ScrapeTaskStatusV2? = null

}
