/*
 * Shared queries for the priority-tier scrape task collections; @NoRepositoryBean means only the
 * concrete subinterfaces become beans.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.repository.MongoRepository
import org.springframework.data.repository.NoRepositoryBean
import java.time.Instant

@NoRepositoryBean
interface PriorityScrapeTaskRepository<EntityClass: Any>
    : MongoRepository<EntityClass, String> {

    // task status
    fun findAllByTaskStatusCodeAndCreatedAtAfter(
        statusCode: Int, createdAt: Instant, pageable: Pageable
    ): Page<EntityClass>

    // task status
    fun countByTaskStatusCodeAndCreatedAtAfter(statusCode: Int, createdAt: Instant): Long

    /**
     * Removes every task created strictly before endTime, whatever its status, and returns how
     * many were deleted.
     */
    fun deleteAllByCreatedAtBefore(endTime: Instant): Long
}
