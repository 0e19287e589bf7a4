/*
 * Serves per-token lookups and counts over the 48-hour scrape task history collection, and prunes
 * that collection. Each query passes the caller's auth token into a derived repository query, so
 * results stay scoped to that token. The base class receives the summary repository and
 * MongoTemplate. maintainDb decides whether this instance should prune today; if it should, it
 * calls deleteAllOld, which removes entries older than 48 hours.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeSummaryHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTask48HourHistoryRepository
import ai.torrovo.scent.common.ClusterTools
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask48HourHistory

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service

@Service
class Task48HourHistoryService(
    private val repository: ScrapeTask48HourHistoryRepository,
    summaryRepository: ScrapeSummaryHistoryRepository,
    mongoTemplate: MongoTemplate
): ScrapeTaskServiceBase<ScrapeTask48HourHistory>(summaryRepository, mongoTemplate) {
    private val logger = getLogger(TaskMultiHistoryService::class)

    /**
     * The name is resolved from the ScrapeTask48HourHistory mapping metadata rather than a
     * literal, so it matches the collection the repository writes to.
     */
    override fun getCollectionName(): String = mongoTemplate.getCollectionName(ScrapeTask48HourHistory::class.java)

    /**
     * The lookup is by id alone; the filter then empties the Optional when the stored token
     * differs. A document owned by another token therefore returns null, just like a missing id.
     */
    override fun find(authToken: String, id: String) = repository.findById(id).filter { it.authToken == authToken }.orElse(null)

    override fun findAll(authToken: String, pageable: Pageable) = repository.findAllByAuthToken(authToken, pageable)

    override fun findAllByStatusCode(authToken: String, statusCode: Int, pageable: Pageable) =
        repository.findAllByAuthTokenAndTaskStatusCode(authToken, statusCode, pageable)

    override fun findAllByStatusCodeAndCreatedAtAfter(
        authToken: String, statusCode: Int, createdAt: Instant, pageable: Pageable
    ) = repository.findAllByAuthTokenAndTaskStatusCodeAndCreatedAtAfter(authToken, statusCode, createdAt, pageable)

    /**
     * This is a metadata-based, approximate count of the whole collection and is not narrowed by
     * any auth token.
     */
    override fun estimatedCount() = mongoTemplate.estimatedCount(ScrapeTask48HourHistory::class.java)

    override fun count(authToken: String) = repository.countByAuthToken(authToken)

    override fun count(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime)

    /**
     * Pending means the task's done flag is false; countFinished uses the same query with true.
     */
    override fun countPending(authToken: String) = repository.countByAuthTokenAndTaskIsDone(authToken, false)

    override fun countPending(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(authToken, false, startTime, endTime)

    override fun countFinished(authToken: String) = repository.countByAuthTokenAndTaskIsDone(authToken, true)

    override fun countFinished(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(authToken, true, startTime, endTime)

    /**
     * The untimed variant goes through countByStatusCode with SC_OK, while the timed variant below
     * calls the repository directly with the same code.
     */
    override fun countSuccess(authToken: String) = countByStatusCode(authToken, ResourceStatus.SC_OK)

    override fun countSuccess(authToken: String, startTime: Instant, endTime: Instant) =
        repository.countByAuthTokenAndTaskStatusCodeAndCreatedAtBetween(authToken, ResourceStatus.SC_OK, startTime, endTime)

    override fun countByStatusCode(authToken: String, statusCode: Int) =
        repository.countByAuthTokenAndTaskStatusCode(authToken, statusCode)

    override fun deleteAllOld() {
        // The cutoff is exactly 48 hours before the current instant, so a run at noon removes
        // documents created before noon two days earlier.
        val cutoff = Instant.now().minus(Duration.ofHours(48))
        val count = repository.deleteAllByCreatedAtBefore(cutoff)
        logger.info("Deleted {} records before {}", count, cutoff)
    }

    override fun maintainDb() {
        // only the instance whose partition matches today's slot cleans up
        val today = LocalDate.now().dayOfMonth
        // The day of the month modulo the crawler count selects one partition per day. For
        // example, with 3 crawlers on the 17th, 17 % 3 = 2, so only the instance in partition 2
        // deletes that day.
        val day = today % ClusterTools.getCrawlerCount()
        // On non-matching instances maintainDb returns without touching the database.
        if (ClusterTools.getInstancePartition() == day) {
            deleteAllOld()
        }
    }
}
