/*
 * Serves per-token reads, counts and maintenance for monthly scrape-task history kept in MongoDB,
 * filling in the hooks of ScrapeTaskServiceBase. Most methods hand off to derived repository
 * queries keyed on authToken, sometimes narrowed by status code, done flag or a createdAt window.
 * MongoTemplate covers raw offset paging and collection-wide estimates. Downloads write an
 * incremented counter back before returning. Daily maintenance deletes records older than 31 days,
 * but only on the cluster instance whose partition matches today's date.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.measureTimedValueJvm
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeSummaryHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskMonthlyHistoryRepository
import ai.torrovo.scent.common.ClusterTools
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskMonthlyHistory
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.mongodb.core.query.Criteria
import org.springframework.data.mongodb.core.query.isEqualTo
import org.springframework.data.mongodb.core.query.Query
import org.springframework.stereotype.Service
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

@Service
class TaskMonthlyHistoryService(
    private val repository: ScrapeTaskMonthlyHistoryRepository,
    summaryRepository: ScrapeSummaryHistoryRepository,
    mongoTemplate: MongoTemplate,
) : ScrapeTaskServiceBase<ScrapeTaskMonthlyHistory>(summaryRepository, mongoTemplate) {
    private val logger = getLogger(this)

    override fun getCollectionName(): String = mongoTemplate.getCollectionName(ScrapeTaskMonthlyHistory::class.java)

    /**
     * Yields null both when no record has this id and when the record belongs to another token, so
     * callers cannot tell the two cases apart.
     */
    override fun find(authToken: String, id: String) =
        repository.findById(id).filter { it.authToken == authToken }.orElse(null)

    override fun findAll(authToken: String, pageable: Pageable) = repository.findAllByAuthToken(authToken, pageable)

    override fun findAllByStatusCode(authToken: String, statusCode: Int, pageable: Pageable) =
        repository.findAllByAuthTokenAndTaskStatusCode(authToken, statusCode, pageable)

    override fun findAllByStatusCodeAndCreatedAtAfter(
        authToken: String,
        statusCode: Int, createdAt: Instant, pageable: Pageable
    ) = repository.findAllByAuthTokenAndTaskStatusCodeAndCreatedAtAfter(authToken, statusCode, createdAt, pageable)

    /**
     * Offset paging without a Pageable: skip then limit over documents whose authToken matches,
     * with no sort set, so order is whatever MongoDB returns.
     */
    fun fetch(authToken: String, offset: Long, limit: Int): MutableList<ScrapeTaskMonthlyHistory> {
        val query = Query().addCriteria(Criteria.where("authToken").isEqualTo(authToken))
            .skip(offset).limit(limit)
        return mongoTemplate.find(query, ScrapeTaskMonthlyHistory::class.java)
    }

    /**
     * Fetches one page of the token's tasks whose status code is outside the excluded list, adds
     * one to each record's downloadCount and saves the page back. The increment is made on the
     * returned objects, so the caller sees the new counts.
     */
    fun download(authToken: String, pageable: Pageable): Page<ScrapeTaskMonthlyHistory> {
        val exclude = listOf(201, 102)
        val result = repository.findAllByAuthTokenAndTaskStatusCodeNotIn(authToken, exclude, pageable)
        result.forEach { it.downloadCount++ }
        repository.saveAll(result.content)
        return result
    }

    /**
     * Retrieves the total number of elements.
     * It assumes no criteria.
     *
     * @return The total number of elements.
     */
    override fun estimatedCount(): Long {
        // Uses collection metadata rather than scanning, so the number can be approximate and
        // ignores authToken.
        return mongoTemplate.estimatedCount(ScrapeTaskMonthlyHistory::class.java)
    }

    /**
     * Retrieves the number of all tasks with the authToken.
     *
     * @return The total number of elements.
     */
    override fun count(authToken: String): Long {
        return repository.countByAuthToken(authToken)
    }

    override fun count(authToken: String, startTime: Instant, endTime: Instant): Long {
        return repository.countByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime)
    }

    override fun countPending(authToken: String): Long {
        // Pending means the task's done flag is false; countFinished below is the same query with
        // true.
        return repository.countByAuthTokenAndTaskIsDone(authToken, false)
    }

    override fun countPending(authToken: String, startTime: Instant, endTime: Instant): Long {
        return repository.countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(authToken, false, startTime, endTime)
    }

    override fun countFinished(authToken: String): Long {
        return repository.countByAuthTokenAndTaskIsDone(authToken, true)
    }

    override fun countFinished(authToken: String, startTime: Instant, endTime: Instant): Long {
        return repository.countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(authToken, true, startTime, endTime)
    }

    override fun countSuccess(authToken: String): Long {
        return countByStatusCode(authToken, ResourceStatus.SC_OK)
    }

    /**
     * Counts in the window directly by status code, while the token-only overload goes through
     * countByStatusCode.
     */
    override fun countSuccess(authToken: String, startTime: Instant, endTime: Instant): Long {
        return repository.countByAuthTokenAndTaskStatusCodeAndCreatedAtBetween(authToken, ResourceStatus.SC_OK, startTime, endTime)
    }

    override fun countByStatusCode(authToken: String, statusCode: Int): Long {
        return repository.countByAuthTokenAndTaskStatusCode(authToken, statusCode)
    }

    fun aggregateHourly() {
        val sql = "select count(*) from ScrapeTaskMonthlyHistory group by truncatedTime, statusCode where createdAt > 2021-08-19T10:13:46.109Z"
    }

    override fun deleteAllOld() {
        // Cutoff is a fixed 31 days before now, not a calendar month; a record created 32 days ago
        // is deleted.
        val cutoff = Instant.now().minus(Duration.ofDays(31))
        // The timed wrapper keeps the repository result and elapsed time together so both can be
        // logged.
        val timedValue = measureTimedValueJvm { repository.deleteAllByCreatedAtBefore(cutoff) }
        logger.info(
            "Deleted {} records before {} from monthly history in {}",
            timedValue.value, cutoff, timedValue.duration
        )
    }

    override fun maintainDb() {
        // Example: with 4 crawlers on day 10, 10 % 4 = 2, so only partition 2 deletes that day,
        // and each partition gets a turn about every 4 days.
        val dayOfMonth = LocalDate.now().dayOfMonth
        // only the instance whose partition matches the day runs the cleanup
        if (ClusterTools.getInstancePartition() == (dayOfMonth % ClusterTools.getCrawlerCount())) {
            deleteAllOld()
        }
    }
}
