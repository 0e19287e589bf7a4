/*
 * REST endpoints under api/annotate that read and write machine-learning labels for pages. query
 * returns the labels stored on the page the scent session returns for a URL. annotate sends one
 * page's labels to AnnotationService, and batch sends many at once, returning the result as
 * pretty-printed JSON text.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper
import ai.torrovo.scent.common.mlLabels
import ai.torrovo.scent.rest.api.serialize.AnnotateRequest
import ai.torrovo.scent.rest.api.serialize.BatchAnnotateRequest
import ai.torrovo.scent.rest.api.service.AnnotationService
import ai.torrovo.scent.rest.api.service.v1.LoadServiceV1
import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.core.env.Environment
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping(path = ["api/annotate"])
class DataAnnotationController(
        private val annotationService: AnnotationService,
        private val loadService: LoadServiceV1,
        private val environment: Environment,
        private val session: ScentSession
) {
    private val logger = getLogger(this)

    @GetMapping(path = ["query"])
    fun query(@RequestParam authToken: String, @RequestParam url: String): Map<String, String> {
        val url0 = url
        // A page with no labels yields an empty map rather than null.
        return session.get(url0).mlLabels ?: mapOf()
    }

    @PostMapping
    fun annotate(@RequestBody request: AnnotateRequest): Map<String, String> {
        // Each annotation is keyed by its vi value, and a null label becomes an empty string. If
        // vi repeats, the last annotation wins.
        val annotations = request.annotations.associate { it.vi to (it.label ?: "") }
        return annotationService.annotate(request.url, annotations)
    }

    @PostMapping(path = ["batch"])
    fun annotateBatch(@RequestBody request: BatchAnnotateRequest): String {
        val result = annotationService.annotateAll(request.annotations)
        // The batch result is serialized here, so the response body is a JSON string.
        return prettyPulsarObjectMapper().writeValueAsString(result)
    }
}
