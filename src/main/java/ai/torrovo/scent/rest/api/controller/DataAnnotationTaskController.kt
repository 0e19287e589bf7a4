/*
 * REST endpoints under api/annotate-tasks. They list annotation task names and return the HTML of
 * a document loaded for annotation, either the whole document or one fragment chosen by a CSS
 * selector.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.rest.api.serialize.W3DocumentRequest
import ai.torrovo.scent.rest.api.service.v1.LoadServiceV1
import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.core.env.Environment
import org.springframework.core.env.get
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping(path = ["api/annotate-tasks"])
class DataAnnotationTaskController(
        private val loadService: LoadServiceV1,
        private val environment: Environment,
        private val session: ScentSession
) {
    private val logger = getLogger(this)

    @GetMapping
    fun list(): Set<String> {
        return loadService.listAnnotationTasks()
    }

    @GetMapping(path = ["query"])
    fun query(request: W3DocumentRequest): String {
        // Falls back to "/" when the context-path property is unset.
        val contextPath = environment["server.servlet.context-path"] ?: "/"
        val document = loadService.loadDocumentForDataAnnotation(request, contextPath)

        // A non-blank fragmentCss returns the first matching element's outer HTML, or "" if
        // nothing matches. A null or blank selector returns the whole document.
        return request.fragmentCss?.takeIf { it.isNotBlank() }?.let { cssToExtract ->
            document.selectFirstOrNull(cssToExtract)?.outerHtml() ?: ""
        } ?: document.outerHtml
    }

}
