/*
 * Exposes harvest submission and status lookup as JSON endpoints under api/xx/a, and hands each
 * call to HarvestService. The POST q endpoint stamps the caller's IP onto the request body,
 * submits it and returns the service's string unchanged. The GET status endpoint builds a
 * HarvestStatusRequest from two query parameters. No AuthGuard or billing call is made here,
 * unlike the scrape controllers.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.boot.autoconfigure.persist.HarvestTaskStatusRepository
import ai.torrovo.scent.rest.api.common.Requests
import ai.torrovo.scent.rest.api.serialize.HarvestRequest
import ai.torrovo.scent.rest.api.serialize.HarvestResponse
import ai.torrovo.scent.rest.api.serialize.HarvestStatusRequest
import ai.torrovo.scent.rest.api.service.HarvestService

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpSession

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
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
    value = ["api/xx/a"],
    consumes = [MediaType.APPLICATION_JSON_VALUE],
    produces = [MediaType.APPLICATION_JSON_VALUE]
)
class AsyncHarvestController(
    httpSession: HttpSession,
    val taskRepository: HarvestTaskStatusRepository,
) : ControllerBase(httpSession) {
    private val logger = LoggerFactory.getLogger(AsyncHarvestController::class.java)

    @Autowired
    lateinit var harvestService: HarvestService

    @PostMapping("q")
    fun harvest(
        @RequestBody request: HarvestRequest, httpRequest: HttpServletRequest
    ): String {
        // The address comes from the servlet request, so any remoteAddr sent in the JSON body is
        // overwritten before the service sees it.
        request.remoteAddr = Requests.getRemoteIP(httpRequest)
        return harvestService.submit(request)
    }

    /**
     * Overrides the class-level consumes with any media type, so a GET sent without a JSON
     * Content-Type still matches.
     */
    @GetMapping(value = ["status"], consumes = [MediaType.ALL_VALUE])
    fun status(
        @RequestParam("id") id: String, @RequestParam authToken: String
    ): HarvestResponse {
        val request = HarvestStatusRequest(authToken, id)

        return harvestService.getStatus(request)
    }
}
