/*
 * Serves read-only JSON GET endpoints under api/x/v1/tasks for scrape tasks. Each handler first
 * constructs an AuthGuard from the authToken query parameter and then calls a service. count and
 * query pass the token and a time window to TaskMultiHistoryService. getById wraps the token and
 * path id in a ScrapeStatusRequest for ScrapeServiceV1.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.crawl.serialize.ScrapeStatusRequest
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.scrape.TaskMonthlyHistoryService
import ai.torrovo.scent.rest.api.service.scrape.TaskMultiHistoryService
import ai.torrovo.scent.rest.api.service.v1.ScrapeServiceV1
import jakarta.servlet.http.HttpServletRequest
import java.time.Instant
import org.springframework.context.ApplicationContext
import org.springframework.data.domain.Page
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping(value = ["api/x/v1/tasks"], produces = [MediaType.APPLICATION_JSON_VALUE])
class ScrapeTaskControllerVS1(
    val applicationContext: ApplicationContext,
    val scrapeService: ScrapeServiceV1,
    val multiHistoryService: TaskMultiHistoryService,
    val monthlyHistoryService: TaskMonthlyHistoryService,
    val userService: UserService
) {
    /**
     * Returns the number that countTasks reports for the caller's token over the resolved window;
     * consumes accepts any request content type.
     */
    @GetMapping(value = ["/count"], consumes = ["*/*"])
    fun count(
        @RequestParam authToken: String,
        @RequestParam(required = false) startTime: Instant? = null,
        @RequestParam(required = false) endTime: Instant? = null,
        httpRequest: HttpServletRequest
    ): Long {
        AuthGuard(authToken)
        // Read once so that both defaults come from the same instant.
        val now = Instant.now()
        // Without startTime the window opens 86400 seconds (24 hours) before now, not before
        // endTime. So an endTime of two days ago with no startTime gives a start later than the
        // end.
        val start = startTime ?: now.minusSeconds(86400)
        val end = endTime ?: now
        return multiHistoryService.countTasks(authToken, start, end)
    }

    /**
     * Uses the same window rules as count, but returns a Spring Data Page from listTasks; no page
     * or size parameters are read here.
     */
    @GetMapping(value = ["/query"], consumes = ["*/*"])
    fun query(
        @RequestParam authToken: String,
        @RequestParam(required = false) startTime: Instant? = null,
        @RequestParam(required = false) endTime: Instant? = null,
        httpRequest: HttpServletRequest
    ): Page<ScrapeTask> {
        AuthGuard(authToken)
        val now = Instant.now()
        val start = startTime ?: now.minusSeconds(86400)
        val end = endTime ?: now
        return multiHistoryService.listTasks(authToken, start, end)
    }

    /**
     * Looks up a single task by path id; the nullable return lets the service report a missing
     * task as null.
     */
    @GetMapping("/{id}")
    fun getById(
        @PathVariable id: String,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest
    ): ScrapeTask? {
        val request = ScrapeStatusRequest(authToken, id)
        AuthGuard(request.authToken)
        return scrapeService.getScrapeTask(request)
    }
}
