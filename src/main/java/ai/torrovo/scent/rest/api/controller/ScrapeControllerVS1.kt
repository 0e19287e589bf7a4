/*
 * Runs scrape queries posted to api/v1/x/e, either as plain-text SQL or as a JSON ScrapeRequestV1.
 * JSON is accepted by POST or PUT. Each handler calls AuthGuard on the request's token, then
 * passes the request to ScrapeServiceV1 and returns its ScrapeResponse. The plain-text handler
 * builds the request itself and also calls the user service's auth check.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.boot.autoconfigure.persist.HarvestTaskStatusRepository
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.common.Requests
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.v1.ScrapeServiceV1
import jakarta.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping(value = ["api/v1/x"], consumes = ["application/json"], produces = ["application/json"])
class ScrapeControllerVS1(val taskRepository: HarvestTaskStatusRepository) {
    
    @Autowired
    private lateinit var scrapeService: ScrapeServiceV1
    
    @Autowired
    private lateinit var userService: UserService
    
    /**
     * The method-level consumes overrides the class-level one, so text/plain bodies on this path
     * reach this handler and JSON bodies reach the one below.
     */
    @PostMapping(value = ["e"], consumes = [MediaType.TEXT_PLAIN_VALUE])
    fun executeQueryByPostText(@RequestBody sql: String, httpRequest: HttpServletRequest): ScrapeResponse {
        // A plain-text body carries no token, so the request is built with this fixed value.
        val authToken = "<AUTH_TOKEN>"
        val request = ScrapeRequestV1(authToken, sql, remoteAddr = httpRequest.remoteAddr)
        // Replaces the address set in the constructor with the one resolved by
        // Requests.getRemoteIP.
        request.remoteAddr = Requests.getRemoteIP(httpRequest)
        
        // Both checks run before execute, so the query runs only if each returns normally; the
        // AuthGuard instance is not kept.
        AuthGuard(request.authToken)
        userService.checkAuth(request)
        
        return scrapeService.execute(request)
    }
    
    @PostMapping(value = ["e"], consumes = [MediaType.APPLICATION_JSON_VALUE])
    fun executeQueryByPostJson(@RequestBody request: ScrapeRequestV1, httpRequest: HttpServletRequest): ScrapeResponse {
        AuthGuard(request.authToken)
        
        return scrapeService.execute(request)
    }
    
    @PutMapping(value = ["e"], consumes = [MediaType.APPLICATION_JSON_VALUE])
    fun executeQueryByPut(@RequestBody request: ScrapeRequestV1, httpRequest: HttpServletRequest): ScrapeResponse {
        // Behaves the same as the JSON POST handler, differing only in the HTTP method.
        AuthGuard(request.authToken)
        
        return scrapeService.execute(request)
    }
}
