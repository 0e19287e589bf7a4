/*
 * Queries and bulk-deletes CrawlSeedV3 documents, mostly filtered by the same job id, group,
 * priority and status code, so a count and a paged fetch over one slice see the same documents.
 * Spring Data derives each query from the method name, and each delete method returns how many
 * documents it removed.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.CrawlSeedV3
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.repository.MongoRepository
import java.time.Instant
import java.util.Optional

interface CrawlSeedV3Repository: MongoRepository<CrawlSeedV3, String> {
    override fun findById(id: String): Optional<CrawlSeedV3>
    fun findAllByStatusCode(statusCode: Int): List<CrawlSeedV3>
    fun deleteAllByStatusCode(statusCode: Int): Long
    fun countByStatusCode(statusCode: Int): Long
    fun countByJobIdAndGroupAndPriorityAndStatusCode(
        jobId: String, group: Int, priority: Int, statusCode: Int): Long
    fun findAllByJobIdAndGroupAndPriorityAndStatusCodeAndCreatedAtAfter(
        jobId: String, group: Int, priority: Int, statusCode: Int, createdAt: Instant, page: Pageable): Page<CrawlSeedV3>
    fun deleteAllByJobIdAndGroupAndPriority(jobId: String, group: Int, priority: Int): Long
    /**
     * Removes every seed created strictly before endTime whose status differs from statusCode, so
     * seeds in that one status are kept.
     */
    fun deleteAllByStatusCodeNotAndCreatedAtBefore(
        statusCode: Int, endTime: Instant): Long
    fun findAllByJobIdAndGroupAndPriorityAndStatusCode(
        jobId: String, group: Int, priority: Int, statusCode: Int): List<CrawlSeedV3>
    fun findAllByJobIdAndGroupAndPriorityAndStatusCode(
        jobId: String, group: Int, priority: Int, statusCode: Int, pageable: PageRequest): Page<CrawlSeedV3>
    /**
     * Matches any status in statusCodes through $in, so an empty list matches no seed.
     */
    fun findAllByJobIdAndGroupAndPriorityAndStatusCodeIn(
        jobID: String, group: Int, priority: Int, statusCodes: List<Int>, pageRequest: PageRequest): Page<CrawlSeedV3>
}
