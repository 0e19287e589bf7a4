/*
 * Abstract base for services over one MongoDB collection of scrape tasks, giving counts and
 * summaries scoped by an auth token. Subclasses supply the collection name and the raw queries and
 * counts, and this class layers caching and time bucketing on top. summary() checks the in-memory
 * cache, then the newest stored ScrapeSummaryHistory for the same token and window, and only then
 * runs four counts. It saves the new summary when isFinal() holds. The monthly, daily and hourly
 * helpers split a period into windows, call summary() for each window and drop windows that return
 * null.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.concurrent.ConcurrentExpiringLRUCache
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeSummaryHistoryRepository
import ai.torrovo.scent.entities.ScrapeSummaryHistory
import com.mongodb.client.ListIndexesIterable
import org.bson.Document
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.mongodb.core.aggregation.Aggregation
import org.springframework.data.mongodb.core.aggregation.AggregationResults
import org.springframework.data.mongodb.core.aggregation.DateOperators
import org.springframework.data.mongodb.core.query.Criteria
import org.springframework.data.mongodb.core.query.isEqualTo
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.MonthDay
import java.time.Year
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.time.measureTimedValue

abstract class ScrapeTaskServiceBase<T>(
        protected val summaryRepository: ScrapeSummaryHistoryRepository,
        val mongoTemplate: MongoTemplate
) {
    companion object {
        /**
         * Default expiry that summary() applies to cache lookups when the caller passes none;
         * countCache entries use countCacheTTL instead.
         */
        val summaryCacheTTL = Duration.ofMinutes(10)
        val countCacheTTL = Duration.ofMinutes(5)
    }

    /**
     * Both caches are shared by every caller of one service instance. summaryCache keys have the
     * form "token_start_end", while countCache keys are the token alone or "token statusCode".
     */
    protected val summaryCache = ConcurrentExpiringLRUCache<String, ScrapeSummaryHistory>(summaryCacheTTL, 10_000)
    protected val countCache = ConcurrentExpiringLRUCache<String, Long>(countCacheTTL, 10_000)

    abstract fun getCollectionName(): String

    fun listIndexes(): ListIndexesIterable<Document> {
        val collection = mongoTemplate.db.getCollection(getCollectionName())
        return collection.listIndexes()
    }

    abstract fun find(authToken: String, id: String): T?

    abstract fun findAll(authToken: String, pageable: Pageable): Page<T>

    abstract fun findAllByStatusCode(authToken: String, statusCode: Int, pageable: Pageable): Page<T>

    abstract fun findAllByStatusCodeAndCreatedAtAfter(authToken: String, statusCode: Int, createdAt: Instant, pageable: Pageable): Page<T>

    abstract fun estimatedCount(): Long

    fun estimatedCount(authToken: String): Long {
        // The count is computed once per token and then served from countCache, so it can lag the
        // collection by up to countCacheTTL.
        return countCache.computeIfAbsent(authToken) { count(authToken) }
    }

    fun estimatedCount(authToken: String, statusCode: Int): Long {
        return countCache.computeIfAbsent("$authToken $statusCode") { countByStatusCode(authToken, statusCode) }
    }

    abstract fun count(authToken: String): Long

    abstract fun count(authToken: String, startTime: Instant, endTime: Instant): Long

    abstract fun countPending(authToken: String): Long

    abstract fun countPending(authToken: String, startTime: Instant, endTime: Instant): Long

    abstract fun countFinished(authToken: String): Long

    abstract fun countFinished(authToken: String, startTime: Instant, endTime: Instant): Long

    abstract fun countSuccess(authToken: String): Long

    abstract fun countSuccess(authToken: String, startTime: Instant, endTime: Instant): Long

    abstract fun countByStatusCode(authToken: String, statusCode: Int): Long

    abstract fun deleteAllOld()

    abstract fun maintainDb()

    fun summary(key: SummaryQuery) = summary(key.authToken, key.startInstant, key.endInstant, key.expires)

    /**
     * Cached or stored summaries win. Otherwise the counts are computed and the result is returned
     * even when it is not saved.
     */
    fun summary(authToken: String, startTime: Instant, endTime: Instant, expires: Duration = summaryCacheTTL): ScrapeSummaryHistory? {
        var summary = loadSummary(authToken, startTime, endTime, expires)

        if (summary != null) {
            return summary
        }

        // A zero total returns null before the other three counts run. Nothing is cached in that
        // case, so an empty window is counted again on every call.
        val count = measureTimedValue { count(authToken, startTime, endTime) }
        if (count.value == 0L) {
            return null
        }
        val pendingCount = measureTimedValue { countPending(authToken, startTime, endTime) }
        val successCount = measureTimedValue { countSuccess(authToken, startTime, endTime) }
        val finishedCount = measureTimedValue { countFinished(authToken, startTime, endTime) }

        // Each count's elapsed time is kept as a Duration string such as "12ms" inside the
        // summary, next to its value.
        val times = mutableMapOf(
            "count" to "${count.duration}",
            "pendingCount" to "${pendingCount.duration}",
            "successCount" to "${successCount.duration}",
            "finishedCount" to "${finishedCount.duration}"
        )

        summary = ScrapeSummaryHistory(
                authToken = authToken,
                count = count.value,
                pendingCount = pendingCount.value,
                successCount = successCount.value,
                finishedCount = finishedCount.value,
                startTime = startTime,
                endTime = endTime,
                times = times
        )

        val key = "${authToken}_${startTime}_$endTime"
        // Only summaries for which isFinal() holds go to the repository and cache. Any other
        // summary is rebuilt from fresh counts on the next call.
        if (summary.isFinal()) {
            save(key, summary)
        }

        return summary
    }

    private fun loadSummary(authToken: String, startTime: Instant, endTime: Instant, expires: Duration): ScrapeSummaryHistory? {
        val key = "${authToken}_${startTime}_$endTime"
        // The expires argument is passed to the cache lookup. On a miss, the newest repository
        // record by createdAt is used, whatever its age, and is put back into the cache.
        val summary = summaryCache.getDatum(key, expires)
                ?: findLatestSummary(authToken, startTime, endTime)

        return summary?.also { summaryCache.putDatum(key, it) }
    }

    private fun findLatestSummary(authToken: String, startTime: Instant, endTime: Instant): ScrapeSummaryHistory? {
        return summaryRepository.findTopByAuthTokenAndStartTimeAndEndTimeOrderByCreatedAtDesc(
                authToken, startTime, endTime).orElse(null)
    }

    /**
     * Persists first and then caches. The key must use the "token_start_end" format, or
     * loadSummary will never find the entry.
     */
    fun save(key: String, summary: ScrapeSummaryHistory) {
        summaryRepository.save(summary)
        summaryCache.putDatum(key, summary)
    }

    fun monthlySummaries(key: SummaryQuery): List<ScrapeSummaryHistory> {
        val year = Year.now()
        // Takes the first of each month of the current year at midnight and keeps those inside the
        // inclusive range. For example, a start of March 15 and an end of June 1 yields April 1,
        // May 1 and June 1, so a start month that does not begin on the 1st is left out.
        return (1 .. 12).map { MonthDay.of(it, 1).atYear(year.value) }
                .map { it.atStartOfDay() }
                // only consider months in the given period
                .filter { it >= key.startTime && it <= key.endTime }
                .mapNotNull { monthlySummary(key.authToken, it, key.expires, key.zoneId) }
    }

    fun monthlySummary(authToken: String, timePoint: LocalDateTime, expires: Duration, zoneId: ZoneId): ScrapeSummaryHistory? {
        // For any time point in March, from is March 1 at 00:00 and to is April 1 at 00:00, so the
        // window covers the whole calendar month.
        val from = timePoint.withDayOfMonth(1).toLocalDate().atStartOfDay()
        val to = timePoint.plusMonths(1).withDayOfMonth(1).toLocalDate().atStartOfDay()

        return summary(SummaryQuery(authToken, from, to, expires, zoneId))
    }

    fun dailySummaries(key: SummaryQuery): List<ScrapeSummaryHistory> {
        // The period is widened to whole days. For a start on the 3rd at 15:00 and an end on the
        // 5th at 09:00, counts is 3, giving windows for the 3rd, 4th and 5th, each starting at
        // local midnight in zoneId.
        val from = key.startTime.toLocalDate().atStartOfDay()
        val to = key.endTime.toLocalDate().atStartOfDay().plusDays(1)

        val counts = Duration.between(from, to).toDays()

        return (0 until counts)
                .map { from.plusDays(it).atZone(key.zoneId).toInstant() }
                .mapNotNull { dailySummary(key.authToken, it, key.expires) }
    }

    fun dailySummary(authToken: String, timePoint: Instant, expires: Duration): ScrapeSummaryHistory? {
        return summary(authToken, timePoint, timePoint.plus(Duration.ofDays(1)), expires)
    }

    fun hourlySummaries(key: SummaryQuery): List<ScrapeSummaryHistory> {
        // A start of 10:20 and an end of 12:05 become 10:00 and 13:00, so counts is 3. Offsets are
        // added after conversion to an Instant, so each window is exactly 3600 seconds long.
        val from = key.startTime.truncatedTo(ChronoUnit.HOURS)
        val to = key.endTime.truncatedTo(ChronoUnit.HOURS).plusHours(1)

        val counts = Duration.between(from, to).toHours()

        return (0 until counts)
                .map { from.atZone(key.zoneId).toInstant().plus(Duration.ofHours(it)) }
                .mapNotNull { hourlySummary(key.authToken, it, key.expires) }
    }

    fun hourlySummary(authToken: String, timePoint: Instant, expires: Duration): ScrapeSummaryHistory? {
        return summary(authToken, timePoint, timePoint.plus(Duration.ofHours(1)), expires)
    }

    /**
     * Counts matching documents created at or after createdAt, grouped by the year, day of month
     * and hour of createdAt. It is inline so that T can be reified, which in turn requires
     * mongoTemplate and getCollectionName to be public.
     */
    inline fun <reified T> hourlySummary(authToken: String, createdAt: Instant): AggregationResults<T> {
        val criteria = Criteria("authToken").isEqualTo(authToken)
                .and("createdAt").gte(createdAt)
        val match = Aggregation.match(criteria)
        val project = Aggregation.project()
                .and(DateOperators.Year.year("\$createdAt")).`as`("year")
                .and(DateOperators.DayOfMonth.dayOfMonth("\$createdAt")).`as`("dayOfMonth")
                .and(DateOperators.Hour.hour("\$createdAt")).`as`("hour")
        val group = Aggregation.group("year", "dayOfMonth", "hour")
                .addToSet("year").`as`("year")
                .addToSet("dayOfMonth").`as`("dayOfMonth")
                .addToSet("hour").`as`("hour")
                .count().`as`("count")

        val aggregation = Aggregation.newAggregation(match, project, group)

        return mongoTemplate.aggregate(aggregation, getCollectionName(), T::class.java)
    }

    /**
     * Returns up to size randomly chosen documents for the token, and any requested size above
     * 10,000 is reduced to 10,000.
     */
    inline fun <reified T> sample(authToken: String, size: Long = 100): AggregationResults<T> {
        val aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria("authToken").`is`(authToken)),
                Aggregation.sample(size.coerceAtMost(10_000))
        )

        return mongoTemplate.aggregate(aggregation, getCollectionName(), T::class.java)
    }

    /**
     * Matches the token's documents inside the half-open window, with startTime inclusive and
     * endTime exclusive.
     */
    private fun createCriteria(authToken: String, startTime: Instant, endTime: Instant) =
            Criteria.where("authToken").`is`(authToken)
                    .and("createdAt").gte(startTime).lt(endTime)

}
