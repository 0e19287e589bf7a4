/*
 * Reads ScrapeTaskStatusV3 documents that have a given status and were created strictly after a
 * given instant, optionally narrowed to one group.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v3.ScrapeTaskStatusV3
import org.springframework.data.mongodb.repository.MongoRepository
import java.time.Instant
import java.util.Optional

interface ScrapeTaskStatusV3Repository
    : MongoRepository<ScrapeTaskStatusV3, String> {
    override fun findById(id: String): Optional<ScrapeTaskStatusV3>
    fun findAllByStatusCodeAndGroupAndCreatedAtAfter(
        status: Int, group: Int, createdAt: Instant
    ): List<ScrapeTaskStatusV3>
    // Applies the same filter as the group variant above, but across every group.
    fun findAllByStatusCodeAndCreatedAtAfter(
        status: Int, createdAt: Instant
    ): List<ScrapeTaskStatusV3>
}
