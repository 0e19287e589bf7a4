/*
 * Exposes harvest endpoints under api/xx, and each one hands its work to HarvestService. GET
 * handlers bind HarvestRequest fields from query parameters, and POST handlers read them from a
 * JSON body. The single-article path uses HTML supplied in the request when there is some, and
 * otherwise lets the service work from the request alone. The hot-links endpoint turns the
 * service's configured URLs into a map of HyperlinkDatum keyed by URL.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.common.urls.HyperlinkDatum
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.scent.boot.autoconfigure.persist.HarvestTaskStatusRepository
import ai.torrovo.scent.rest.api.serialize.HarvestRequest
import ai.torrovo.scent.rest.api.serialize.W3DocumentRequest
import ai.torrovo.scent.rest.api.service.HarvestService
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpSession
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping(value = ["api/xx"], produces = ["application/json"])
class HarvestController(
    httpSession: HttpSession,
    val taskRepository: HarvestTaskStatusRepository
    ): ControllerBase(httpSession) {
    private val logger = LoggerFactory.getLogger(HarvestController::class.java)
    
    @Autowired
    lateinit var harvestService: HarvestService
    
    @GetMapping(value = ["h"])
    fun harvestH(request: HarvestRequest): String {
        return this.doHarvest(request)
    }
    
    @PostMapping(value = ["h"])
    fun harvestHPost(@RequestBody request: HarvestRequest): String {
        return this.doHarvest(request)
    }
    
    /**
     * Only accepts JSON bodies; httpRequest is bound but not read here.
     */
    @PostMapping(value = ["h/article"], consumes = ["application/json"])
    fun harvestArticlePost(@RequestBody request: HarvestRequest, httpRequest: HttpServletRequest): TextDocument {
        return this.doHarvestArticle(request)
    }
    
    @GetMapping(value = ["h/articles"])
    fun harvestArticles(request: HarvestRequest): List<TextDocument> {
        return harvestService.harvestArticles(request)
    }
    
    @PostMapping(value = ["h/articles"])
    fun harvestArticlesPost(@RequestBody request: HarvestRequest): List<TextDocument> {
        return harvestService.harvestArticles(request)
    }
    
    
    @GetMapping(value = ["links/hot"])
    fun hotLinks(request: W3DocumentRequest): Map<String, HyperlinkDatum> {
        val hotLinks = harvestService.findHotLinks()
        
        // Each datum has an empty second field, and its URL is the first component returned by
        // URLUtils.splitUrlArgs on the configured URL.
        return hotLinks.map {
            val (url, _) = URLUtils.splitUrlArgs(it.configuredUrl)
            HyperlinkDatum(url, "")
        }.associateBy { it.url }
    }
    
    private fun doHarvest(request: HarvestRequest): String {
        return harvestService.harvest(request)
    }
    
    private fun doHarvestArticle(request: HarvestRequest): TextDocument {
        val portalUrl = request.portalUrl
        val htmlContent = request.htmlContent
        // Options come from the session, built from request.args or from an empty string when args
        // is null; they are used only on the supplied-HTML branch.
        val options = scentSession.options(request.args ?: "")
        
        // A non-null htmlContent is harvested directly with portalUrl, options and withHtml; when
        // it is null, the whole request goes to the service instead.
        return htmlContent?.let { harvestService.harvestArticle(portalUrl, it, options, request.withHtml) }
            ?: harvestService.harvestArticle(request)
    }
}
