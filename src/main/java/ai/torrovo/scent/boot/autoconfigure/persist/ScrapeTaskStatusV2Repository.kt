/*
 * Looks up, counts and purges ScrapeTaskStatusV2 documents by url, auth token, status code, group
 * and creation time.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.repository.MongoRepository
import java.time.Instant
import java.util.Optional

interface ScrapeTaskStatusV2Repository
    : MongoRepository<ScrapeTaskStatusV2, String> {
    // Returns a single Optional for a url; findAllByUrl is the one to use when several documents
    // share that url.
    fun findByUrl(url: String): Optional<ScrapeTaskStatusV2>
    fun findAllByStatusCodeAndGroupAndCreatedAtAfter(
        status: Int, group: Int, createdAt: Instant
    ): List<ScrapeTaskStatusV2>
    fun countByAuthToken(authToken: String): Long
    fun countByAuthTokenAndStatusCode(authToken: String, statusCode: Int): Long
    fun findAllByUrl(url: String): List<ScrapeTaskStatusV2>
    fun findAllByAuthToken(authToken: String, pageable: Pageable): Page<ScrapeTaskStatusV2>
    // Purges only documents whose done flag equals done and that were created strictly before
    // createdAt, and returns how many were removed.
    fun deleteAllByDoneAndCreatedAtBefore(done: Boolean, createdAt: Instant): Long
}
