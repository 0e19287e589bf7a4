package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.crawl.serialize.CompactedScrapeResponse
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.entities.UserDashboard
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.service.DashboardService
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.scrape.TaskMonthlyHistoryService
import jakarta.servlet.http.HttpServletRequest
import org.bson.Document
import java.time.Duration
import java.time.Instant
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping(value = ["api/users"], consumes = ["application/json"], produces = ["application/json"])
class UserController(
    val userService: UserService,
    val dashboardService: DashboardService,
    val monthlyHistoryService: TaskMonthlyHistoryService,
) {
    private val logger = getLogger(UserController::class)

    /**
     * Return the latest pre-calculated dashboard of the given user
     * */
    @GetMapping(value = ["{authToken}/dashboard"], consumes = ["*/*"])
    fun getLastDashboard(
        @PathVariable authToken: String,
        @RequestParam(defaultValue = "false") refresh: Boolean,
        httpRequest: HttpServletRequest
    ): UserDashboard? {
        AuthGuard(authToken, httpRequest.remoteAddr)
        return (
                if (refresh) dashboardService.create(authToken, Duration.ofSeconds(2))
                else dashboardService.createIfAbsent(authToken).run { dashboardService.findLatest(authToken) }
                ) ?.let { UserDashboard(it) }
    }

    @GetMapping(value = ["{authToken}/tasks/aggregation/counts"], consumes = ["*/*"])
    fun tasksCountAggregation(
        @PathVariable authToken: String,
        @RequestParam(defaultValue = "30") days: Long,
        @RequestParam(defaultValue = "false") refresh: Boolean,
        httpRequest: HttpServletRequest
    ): List<Document> {
        AuthGuard(authToken, httpRequest.remoteAddr)
        val startTime = Instant.now().minus(Duration.ofDays(days))

        return dashboardService.aggregateExperimental(authToken, startTime).mappedResults
    }

    /**
     * Return a list of dashboards of the given user
     * */
    @GetMapping(value = ["{authToken}/dashboards"], consumes = ["*/*"])
    fun listDashboards(
        @PathVariable authToken: String,
        httpRequest: HttpServletRequest
    ): List<UserDashboard> {
        AuthGuard(authToken, httpRequest.remoteAddr)
        return dashboardService.findAll(authToken, 0, 100).content.map { UserDashboard(it) }
    }

    /**
     * Get the estimated count of fulfilled aggregated results
     * */
    @GetMapping(value = ["{authToken}/count"], consumes = ["*/*"])
    fun count(
        @PathVariable authToken: String,
        httpRequest: HttpServletRequest
    ): Long {
        AuthGuard(authToken)
        return monthlyHistoryService.estimatedCount(authToken)
    }

    /**
     * Fetch a list of fulfilled aggregated results
     *
     * @param offset the offset of the first result
     * @param limit the maximum result acquired, at most 5000
     * @return a list of limit-size if exists, otherwise less than the limit
     * */
    @GetMapping(value = ["{authToken}/fetch"], consumes = ["*/*"])
    fun fetch(
        @PathVariable authToken: String,
        @RequestParam(defaultValue = "0") offset: Long = 0,
        @RequestParam(defaultValue = "500") limit: Int = 500,
        httpRequest: HttpServletRequest
    ): List<CompactedScrapeResponse> {
        AuthGuard(authToken)
        return monthlyHistoryService.fetch(authToken, offset, limit.coerceAtMost(5_000)).map {
            ScrapeResponse(it.identifiedTask).compact()
        }
    }

    /**
     * Download a page of fulfilled aggregated results, sorted by id
     *
     * @param pageNumber start result
     * @param pageSize the maximum result acquired, at most 5000
     * @param asc should be positive for asc order, otherwise desc order
     *
     * @return a page of ScrapeResponse
     * */
    @GetMapping(value = ["{authToken}/download"], consumes = ["*/*"])
    fun download(
        @PathVariable authToken: String,
        @RequestParam(defaultValue = "0") pageNumber: Int = 0,
        @RequestParam(defaultValue = "500") pageSize: Int = 500,
        @RequestParam(defaultValue = "-1") asc: Int = -1,
        httpRequest: HttpServletRequest
    ): Page<CompactedScrapeResponse> {
        AuthGuard(authToken)
        val direction = if (asc > 0) Sort.Direction.ASC else Sort.Direction.DESC
        val pageRequest = PageRequest.of(pageNumber, pageSize.coerceAtMost(5_000), direction, "id")

        return monthlyHistoryService.download(authToken, pageRequest).map {
            ScrapeResponse(it.identifiedTask).compact()
        }
    }
}
