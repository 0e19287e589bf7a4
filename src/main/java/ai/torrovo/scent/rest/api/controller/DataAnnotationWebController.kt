/*
 * Loads a page for data annotation and returns its HTML. The page address arrives
 * base64url-encoded and is decoded as UTF-8. Scripts and styles are kept. The document is loaded
 * with the servlet context path, and the result is either one selected element's HTML or the whole
 * pretty-printed page.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.rest.api.serialize.W3DocumentRequest
import ai.torrovo.scent.rest.api.service.v1.LoadServiceV1
import java.util.Base64
import org.springframework.core.env.Environment
import org.springframework.core.env.get
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("w/pro/annotate")
class DataAnnotationWebController(
    val loadService: LoadServiceV1,
    val environment: Environment
) {
    
    @GetMapping("panel")
    fun showPanel(@RequestParam authToken: String, @RequestParam url: String): String {
        val url0 = String(Base64.getUrlDecoder().decode(url), charset = Charsets.UTF_8)
        val request = W3DocumentRequest(authToken, url0)
        request.noScripts = false
        request.noStyle = false

        // Falls back to "/" when the context-path property is not set.
        val contextPath = environment["server.servlet.context-path"] ?: "/"
        val document = loadService.loadDocumentForDataAnnotation(request, contextPath)
        
        // When fragmentCss is non-blank, the result is the first matching element's outer HTML, or
        // an empty string if nothing matches; a null or blank selector returns the full page.
        return request.fragmentCss?.takeIf { it.isNotBlank() }
            ?.let { document.selectFirstOrNull(it)?.outerHtml() ?: "" }
            ?: document.prettyHtml
    }
}
