/*
 * Serves GET endpoints under api/x/v2/tasks that read ScrapeTaskStatusV2 records through
 * ScrapeTaskStatusV2Service. Records can be fetched by id, uuid or url, listed by url, or counted.
 * Every handler constructs an AuthGuard from the authToken query parameter before calling the
 * service, and passes that token as the service's first argument.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.service.UserService
import ai.torrovo.scent.rest.api.service.v2.ScrapeTaskStatusV2Service
import jakarta.servlet.http.HttpServletRequest
import org.springframework.context.ApplicationContext
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

/**
 * Each method mapping sets consumes to any type, which in Spring replaces rather than narrows this
 * class-level JSON requirement, so GET calls need no JSON content type.
 */
@RestController
@CrossOrigin
@RequestMapping(
    value = ["api/x/v2/tasks"],
    consumes = [MediaType.APPLICATION_JSON_VALUE],
    produces = [MediaType.APPLICATION_JSON_VALUE]
)
class ScrapeTaskControllerVS2(
    val applicationContext: ApplicationContext,
    val service: ScrapeTaskStatusV2Service,
    val userService: UserService
) {
    @GetMapping(value = ["/{id}"], consumes = ["*/*"])
    fun getById(
        @PathVariable id: String,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest,
    ): ScrapeTaskStatusV2? {
        AuthGuard(authToken)
        return service.find(authToken, id)
    }

    /**
     * Calls the same service.find as getById, so /uuid/x and /x return the same record for the
     * same value.
     */
    @GetMapping(value = ["/uuid/{uuid}"], consumes = ["*/*"])
    fun getByUUID(
        @PathVariable uuid: String,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest,
    ): ScrapeTaskStatusV2? {
        AuthGuard(authToken)
        return service.find(authToken, uuid)
    }

    /**
     * The {url} variable matches a single path segment only.
     */
    @GetMapping(value = ["/url/{url}"], consumes = ["*/*"])
    fun getByUrl(
        @PathVariable url: String,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest,
    ): ScrapeTaskStatusV2? {
        AuthGuard(authToken)
        return service.findByUrl(authToken, url)
    }

    @GetMapping(value = ["/"], consumes = ["*/*"])
    fun list(
        @RequestParam url: String? = null,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest,
    ): List<ScrapeTaskStatusV2> {
        AuthGuard(authToken)
        // Without url this returns an empty list rather than every record for the token.
        return if (url != null) service.findAllByUrl(authToken, url) else listOf()
    }

    /**
     * The literal /count pattern is more specific than /{id}, so Spring routes it here; with no
     * statusCode, the total count for the token is returned.
     */
    @GetMapping(value = ["/count"], consumes = ["*/*"])
    fun count(
        @RequestParam statusCode: Int? = null,
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest,
    ): Long {
        AuthGuard(authToken)
        return if (statusCode != null) service.countByStatusCode(authToken, statusCode)
        else service.count(authToken)
    }
}
