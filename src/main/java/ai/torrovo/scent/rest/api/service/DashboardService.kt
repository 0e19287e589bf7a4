/*
 * Builds, stores and serves per-token dashboards that bundle monthly, daily and hourly task
 * summaries. createIfAbsent first tries an in-memory expiring cache, then the newest saved record,
 * and calls create when nothing is found or the record is too old. create saves the new record and
 * caches it. The findAll methods page through stored history newest first, and
 * aggregateExperimental counts documents in the monthly history service's collection by hour.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.pulsar.common.concurrent.ConcurrentExpiringLRUCache
import ai.torrovo.scent.boot.autoconfigure.persist.UserDashboardHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.persist.UserRepository
import ai.torrovo.scent.entities.UserDashboardHistory
import ai.torrovo.scent.rest.api.service.scrape.ScrapeTaskServiceBase
import ai.torrovo.scent.rest.api.service.scrape.SummaryQuery
import ai.torrovo.scent.rest.api.service.scrape.Task48HourHistoryService
import ai.torrovo.scent.rest.api.service.scrape.TaskMonthlyHistoryService
import org.bson.Document
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.mongodb.core.aggregation.Aggregation
import org.springframework.data.mongodb.core.aggregation.AggregationResults
import org.springframework.data.mongodb.core.aggregation.DateOperators
import org.springframework.data.mongodb.core.query.Criteria
import org.springframework.data.mongodb.core.query.isEqualTo
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime

@Service
class DashboardService(
    private val userRepository: UserRepository,
    private val dashboardHistoryRepository: UserDashboardHistoryRepository,
    private val a48HourHistoryService: Task48HourHistoryService,
    private val monthlyHistoryService: TaskMonthlyHistoryService,
    private val mongoTemplate: MongoTemplate
) {
    companion object {
        /**
         * Cache entries expire after one minute, after which createIfAbsent reads the repository
         * again.
         */
        val dashboardCacheTTL = Duration.ofMinutes(1)
        /**
         * A dashboard stays reusable for ten minutes from its createdAt, whether it came from the
         * cache or the repository.
         */
        val dashboardTTL = Duration.ofMinutes(10)
    }

    /**
     * Keyed by auth token; create and createIfAbsent both write to it.
     */
    private val dashboardCache = ConcurrentExpiringLRUCache<String, UserDashboardHistory>(dashboardCacheTTL, 10_000)

    fun createIfAbsent(authToken: String): UserDashboardHistory? {
        var dashboard = dashboardCache.getDatum(authToken) ?: findLatest(authToken)
        // The age check also covers cached entries. For example, a dashboard created at 09:00 is
        // stale at 09:11 because 09:10 is before now, so it is rebuilt.
        if (dashboard == null || dashboard.createdAt.plus(dashboardTTL) < Instant.now()) {
            dashboard = create(authToken)
        }

        // Stores the result whatever its source. After create it is already cached, so that case
        // puts it twice. dashboard cannot be null here, because a null triggers create.
        dashboardCache.putDatum(authToken, dashboard)

        return dashboard
    }

    fun findLatest(authToken: String): UserDashboardHistory? {
        return dashboardHistoryRepository.findTopByAuthTokenOrderByCreatedAtDesc(authToken).orElse(null)
    }

    /**
     * page is zero-based. Results are limited to one token and sorted by createdAt, newest first.
     */
    fun findAll(authToken: String, page: Int, limit: Int): Page<UserDashboardHistory> {
        val sort = Sort.by("createdAt").descending()
        val pageable = PageRequest.of(page, limit, sort)
        return dashboardHistoryRepository.findAllByAuthToken(authToken, pageable)
    }

    /**
     * Same paging and ordering as above, but across every auth token.
     */
    fun findAll(page: Int, limit: Int): Page<UserDashboardHistory> {
        val sort = Sort.by("createdAt").descending()
        val pageable = PageRequest.of(page, limit, sort)
        return dashboardHistoryRepository.findAll(pageable)
    }

    /**
     * Create the monthly, daily and hourly summaries, save the dashboard to the database, then cache it.
     * */
    fun create(authToken: String, summaryExpires: Duration = ScrapeTaskServiceBase.summaryCacheTTL): UserDashboardHistory {
        // Windows all end at this moment: two months for monthly, two days for daily and twelve
        // hours for hourly. Each summary query passes summaryExpires.
        val current = LocalDateTime.now()
        // The user may be null when no user has this id; the dashboard is still built and saved.
        val user = userRepository.findByIdOrNull(authToken)
        var query = SummaryQuery(authToken, current.minusMonths(2), current, summaryExpires)
        val monthlySummary = monthlyHistoryService.monthlySummaries(query)
        query = SummaryQuery(authToken, current.minusDays(2), current, summaryExpires)
        val dailySummary = a48HourHistoryService.dailySummaries(query)
        query = SummaryQuery(authToken, current.minusHours(12), current, summaryExpires)
        val hourlySummary = a48HourHistoryService.hourlySummaries(query)

        val dashboard = UserDashboardHistory(authToken, user, monthlySummary, dailySummary, hourlySummary)
        dashboardHistoryRepository.save(dashboard)

        dashboardCache.putDatum(authToken, dashboard)

        return dashboard
    }

    fun aggregateExperimental(authToken: String, createdAt: Instant): AggregationResults<Document> {
        // Keeps only this token's documents with createdAt at or after the given instant.
        val criteria = Criteria("authToken").isEqualTo(authToken).and("createdAt").gte(createdAt)
        val match = Aggregation.match(criteria)
        val project = Aggregation.project()
            .and(DateOperators.Year.year("\$" + "createdAt")).`as`("year")
            .and(DateOperators.DayOfMonth.dayOfMonth("\$" + "createdAt")).`as`("dayOfMonth")
            .and(DateOperators.Hour.hour("\$" + "createdAt")).`as`("hour")

        // Year, day of month and hour form the group key. Each addToSet therefore yields a
        // one-element array, and count gives the number of documents in that hour.
        val group = Aggregation.group("year", "dayOfMonth", "hour")
            .addToSet("year").`as`("year")
            .addToSet("dayOfMonth").`as`("dayOfMonth")
            .addToSet("hour").`as`("hour")
            .count().`as`("count")

        val aggregation= Aggregation.newAggregation(match, project, group)

        // Runs against the monthly history service's collection, not the dashboard history store.
        return monthlyHistoryService.mongoTemplate
            .aggregate(aggregation, monthlyHistoryService.getCollectionName(), Document::class.java)
    }
}
