/*
 * Serves the v1 scrape API under api/x/a: clients submit a ScrapeRequestV1 and later poll for
 * results by id, either one id or a batch. Every endpoint first constructs an AuthGuard on the
 * token and then calls billingService.checkAndRecordUsage, so status polls go through the same
 * usage call as submissions. Only submit also calls userService.checkAuth, using the IP it stamps
 * onto the request. Results come from ScrapeServiceV1, and the controller keeps no state between
 * calls.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.crawl.serialize.ScrapeStatusRequest
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.common.Requests
import ai.torrovo.scent.rest.api.common.VisitLimitException
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.billing.BillingService
import ai.torrovo.scent.rest.api.service.v1.ScrapeServiceV1

import jakarta.servlet.http.HttpServletRequest

import org.springframework.context.ApplicationContext
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping("api/x/a")
open class AsyncScrapeControllerVS1(
    open val applicationContext: ApplicationContext,
    open val scrapeService: ScrapeServiceV1,
    open val userService: UserService,
    private val billingService: BillingService
) {

    @PostMapping(
        value = ["q"], consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    @Throws(VisitLimitException::class)
    fun submit(
        @RequestBody request: ScrapeRequestV1, httpRequest: HttpServletRequest
    ): String {
        // This must run before checkAuth, which reads request.remoteAddr.
        request.remoteAddr = Requests.getRemoteIP(httpRequest)

        // Check authentication
        AuthGuard(request.authToken)
        
        // Check the user's authorization
        userService.checkAuth(request.authToken, request.remoteAddr)
        
        // Check and record usage
        billingService.checkAndRecordUsage(request.authToken)

        // Reached only if the three calls above return normally. Usage is recorded before
        // submission, and nothing here undoes it if submit throws.
        return scrapeService.submit(request)
    }

    @GetMapping(value = ["status"], consumes = [MediaType.ALL_VALUE])
    fun getStatusById(
        @RequestParam id: String,
        @RequestParam authToken: String,
        @RequestParam(defaultValue = "0") debug: Int,
        httpRequest: HttpServletRequest
    ): ScrapeResponse {
        // debug is 0 when the query omits it.
        val request = ScrapeStatusRequest(authToken, id, debug)

        // Check authentication
        AuthGuard(request.authToken)
        
        // Check subscription limits
        billingService.checkAndRecordUsage(authToken)

        // When debug is 0 or negative, message is cleared before serialization. For example,
        // debug=0 returns message as null, and only debug=1 or higher keeps it.
        return scrapeService.getStatus(request).also {
            if (debug <= 0) {
                it.message = null
            }
        }
    }

    @GetMapping(value = ["statuses"], consumes = [MediaType.ALL_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun getStatusByIds(
        @RequestParam ids: String,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest
    ): List<ScrapeResponse> {
        // Check authentication
        AuthGuard(authToken)
        
        // Check subscription limits
        billingService.checkAndRecordUsage(authToken)

        // Ids are split on '|', so "a|b" gives two lookups, and an empty ids string still gives
        // one lookup for the empty id. Batch requests are built without a debug value, and message
        // is not cleared the way the single-id endpoint clears it.
        return ids.split("|").map { ScrapeStatusRequest(authToken, it) }.map { scrapeService.getStatus(it) }
    }

    @PostMapping(value = ["statuses"], consumes = [MediaType.ALL_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun getStatusByIdsByPost(
        @RequestParam authToken: String,
        @RequestBody ids: String,
        httpRequest: HttpServletRequest
    ): List<ScrapeResponse> {
        // Check authentication
        AuthGuard(authToken)
        
        // Check subscription limits
        billingService.checkAndRecordUsage(authToken)

        // Trimming stops a trailing newline from producing an empty last id.
        val ids0 = ids.trim()
        // Any pipe makes '|' the only separator. So "a|b\nc" yields "a" and "b\nc", and "a\r\nb"
        // split on newlines leaves "a\r".
        val delimiter = if (ids0.contains("|")) "|" else "\n"
        return ids0.split(delimiter).map { ScrapeStatusRequest(authToken, it) }.map { scrapeService.getStatus(it) }
    }
}
