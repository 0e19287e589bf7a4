/*
 * Serves per-token lookups and counts over the full scrape task history collection; unlike the
 * 48-hour variant it has no pruning step. Most methods are thin wrappers over derived queries on
 * ScrapeTaskHistoryRepository and narrow by auth token where the repository method name includes
 * it. findTopByUrl(url) and estimatedCount do not narrow by token. MongoTemplate is used directly
 * for the collection name, index listing and the estimated count.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskHistoryRepository
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHistory

import java.time.Instant

import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service

@Service
class TaskHistoryService(
    private val repository: ScrapeTaskHistoryRepository,
    private val mongoTemplate: MongoTemplate
) {

    /**
     * The name is resolved once at construction from the ScrapeTaskHistory mapping and reused by
     * listIndexes.
     */
    private val collectionName = mongoTemplate.getCollectionName(ScrapeTaskHistory::class.java)

    /**
     * This returns the driver's index iterable for the collection, which contacts the server only
     * when it is iterated.
     */
    fun listIndexes() = mongoTemplate.db.getCollection(collectionName).listIndexes()

    /**
     * The id lookup ignores the token; the filter turns a token mismatch into null, the same
     * result as a missing id.
     */
    fun findById(authToken: String, id: String) = repository.findById(id).filter { it.authToken == authToken }.orElse(null)

    fun findAll(authToken: String, pageable: Pageable) = repository.findAllByAuthToken(authToken, pageable)

    fun findAllByUrl(authToken: String, url: String, pageable: Pageable)
            = repository.findAllByAuthTokenAndTaskUrl(authToken, url, pageable)

    /**
     * No token is applied, so the match may belong to any token; it returns null when no document
     * has this task URL.
     */
    fun findTopByUrl(url: String) = repository.findTopByTaskUrl(url).orElse(null)

    fun findTopByUrl(authToken: String, url: String) = repository.findTopByAuthTokenAndTaskUrl(authToken, url).orElse(null)

    fun findAllByStatusCode(authToken: String, statusCode: Int, pageable: Pageable) =
        repository.findAllByAuthTokenAndTaskStatusCode(authToken, statusCode, pageable)

    fun findAllByStatusCodeAndCreatedAtAfter(
        authToken: String, statusCode: Int, createdAt: Instant, pageable: Pageable
    ) = repository.findAllByAuthTokenAndTaskStatusCodeAndCreatedAtAfter(authToken, statusCode, createdAt, pageable)

    /**
     * The figure comes from collection metadata for every document, so it is approximate and not
     * scoped to authToken.
     */
    fun estimatedCount(authToken: String) = mongoTemplate.estimatedCount(ScrapeTaskHistory::class.java)

    fun count(authToken: String) = repository.countByAuthToken(authToken)

    fun count(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime)

    /**
     * Pending counts tasks whose done flag is false; countFinished runs the same query with true.
     */
    fun countPending(authToken: String) = repository.countByAuthTokenAndTaskIsDone(authToken, false)

    fun countPending(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(authToken, false, startTime, endTime)

    fun countFinished(authToken: String) = repository.countByAuthTokenAndTaskIsDone(authToken, true)

    fun countFinished(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(authToken, true, startTime, endTime)

    /**
     * This delegates to countByStatusCode with SC_OK, whereas the timed overload below queries the
     * repository directly.
     */
    fun countSuccess(authToken: String) = countByStatusCode(authToken, ResourceStatus.SC_OK)

    fun countSuccess(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndTaskStatusCodeAndCreatedAtBetween(authToken, ResourceStatus.SC_OK, startTime, endTime)

    fun countByStatusCode(authToken: String, statusCode: Int) =
        repository.countByAuthTokenAndTaskStatusCode(authToken, statusCode)
}
