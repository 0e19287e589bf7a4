/*
 * Serves the v2 scrape API under api/x/a/v2, routing submit and single-id status lookups to
 * ScrapeServiceV2. Submission stamps the caller's IP, constructs an AuthGuard on the token, then
 * calls userService.checkAuth. The status lookup only constructs the AuthGuard. Unlike the v1
 * controller, neither path makes a billing call, and the status response is returned exactly as
 * the service builds it.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.crawl.serialize.ScrapeRequestV2
import ai.torrovo.scent.crawl.serialize.ScrapeResponseV2
import ai.torrovo.scent.crawl.serialize.ScrapeStatusRequest
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.common.Requests
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.v2.ScrapeServiceV2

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
@RequestMapping(
    value = ["api/x/a/v2"],
    consumes = [MediaType.APPLICATION_JSON_VALUE],
    produces = [MediaType.APPLICATION_JSON_VALUE]
)
open class AsyncScrapeControllerVS2(
    open val applicationContext: ApplicationContext,
    open val scrapeService: ScrapeServiceV2,
    open val userService: UserService,
) {

    @PostMapping("q")
    fun submit(
        @RequestBody request: ScrapeRequestV2, httpRequest: HttpServletRequest
    ): String {
        request.remoteAddr = Requests.getRemoteIP(httpRequest)

        // The AuthGuard instance is discarded, so any effect comes from its construction, which
        // happens before checkAuth.
        AuthGuard(request.authToken)
        userService.checkAuth(request.authToken, request.remoteAddr)

        return scrapeService.submit(request)
    }

    /**
     * Overrides the class-level consumes with any media type so a GET without a JSON body matches;
     * produces stays JSON.
     */
    @GetMapping(value = ["status"], consumes = [MediaType.ALL_VALUE])
    fun getStatus(
        @RequestParam id: String, @RequestParam authToken: String, httpRequest: HttpServletRequest
    ): ScrapeResponseV2 {
        val request = ScrapeStatusRequest(authToken, id)

        AuthGuard(request.authToken)

        // Passes no debug value, and message is returned as the service sets it.
        return scrapeService.getStatus(request)
    }
}
