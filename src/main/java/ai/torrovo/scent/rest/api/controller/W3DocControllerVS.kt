/*
 * Serves loaded web documents and their extracted page models over HTTP. The get and query methods
 * load a document from a W3DocumentRequest, taken from query parameters or from a JSON body. They
 * return either the outer HTML of the first element matching fragmentCss, or the whole document's
 * pretty HTML. getModel falls back to the stored task history result set for the token and url
 * when the loaded page model is missing or empty. getModels has no fallback.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.rest.api.serialize.W3DocumentRequest
import ai.torrovo.scent.rest.api.service.scrape.TaskHistoryService
import ai.torrovo.scent.rest.api.service.v1.LoadServiceV1
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping("api/vs/w3doc")
class W3DocControllerVS(
    val loadService: LoadServiceV1,
    val taskHistoryService: TaskHistoryService
) {

    @GetMapping
    fun get(request: W3DocumentRequest): String {
        val document = loadService.loadDocument(request)
        // A null or blank fragmentCss makes takeIf yield null, so the full pretty HTML is
        // returned; a selector that matches nothing returns an empty string instead of the page.
        return request.fragmentCss.takeIf { !it.isNullOrBlank() }
            ?.let { document.selectFirstOrNull(it)?.outerHtml() ?: "" } ?: document.prettyHtml
    }

    @PostMapping("query")
    fun query(@RequestBody request: W3DocumentRequest): String {
        val document = loadService.loadDocument(request)
        return request.fragmentCss.takeIf { !it.isNullOrBlank() }
            ?.let { document.selectFirstOrNull(it)?.outerHtml() ?: "" } ?: document.prettyHtml
    }

    @GetMapping("model")
    fun getModel(@RequestParam authToken: String, @RequestParam url: String): List<Map<String, Any>>? {
        val pageModel = loadService.load(url).pageModel

        return if (pageModel != null && pageModel.isNotEmpty()) {
            pageModel.boxedFieldGroups.map { it.fieldsCopy }
        } else {
            // A null anywhere along this chain, such as no history record for the url, makes the
            // whole response null.
            taskHistoryService.findTopByUrl(authToken, url)?.identifiedTask?.detail?.resultSet
        }
    }

    @GetMapping("models")
    fun getModels(@RequestParam url: String): List<Map<String, String>> {
        // A null page model gives an empty list, but an empty non-null model still goes through
        // the map below.
        val pageModel = loadService.load(url).pageModel ?: return listOf()

        return pageModel.boxedFieldGroups.map { it.fieldsCopy }
    }
}
