/*
 * Returns the servlet path of the incoming request under api/ht, so a caller can see how its
 * request was mapped by the server.
 */
package ai.torrovo.scent.rest.api.controller

import jakarta.servlet.http.HttpServletRequest
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping("api/ht")
class HarvestTaskController {
    @GetMapping("path")
    fun getPath(request: HttpServletRequest): String {
        return request.servletPath
    }
}
