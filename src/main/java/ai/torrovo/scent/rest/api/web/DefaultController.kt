/*
 * Serves the web pages: a landing page, a page echoing the u query parameter, a harvest results
 * page and an options help page. Each handler fills the Spring model map and returns a view name.
 * The harvest handler runs load, parse, link arrangement and harvest in that order on the
 * session's BasicScentSession, then builds a document and copies two of its HTML fragments into
 * the model.
 */
package ai.torrovo.scent.rest.api.web

import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.boot.autoconfigure.persist.HarvestTaskStatusRepository
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.rest.api.controller.ControllerBase
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpSession
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.apache.http.client.utils.URLEncodedUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping

@Controller
class DefaultController(
        session: HttpSession,
        val taskRepository: HarvestTaskStatusRepository
): ControllerBase(session) {
    @Autowired
    lateinit var request: HttpServletRequest

    @GetMapping("/")
    fun index(): String {
        return "index"
    }

    @GetMapping("/a")
    fun a(model: MutableMap<String, String>): String {
        val charset = Charset.forName("UTF-8")
        // Decodes the query string as UTF-8; with a repeated name the last value wins, because
        // associate keeps the last pair per key.
        val params = URLEncodedUtils.parse(request.queryString, charset).associate { it.name to it.value }
        // A missing u becomes an empty string, so the view always finds the key.
        model["u"] = params["u"] ?: ""
        println("params: $params")
        return "a"
    }

    @GetMapping("/q")
    fun harvest(model: MutableMap<String, Any>): String {
        parseHarvestParamsFromForm(model, request)
        // These casts rely on parseHarvestParamsFromForm having stored a String under "u" and
        // HarvestOptions under "options"; a missing or differently typed value makes the cast
        // throw.
        val portalUrl = model["u"] as String
        val options = model["options"] as HarvestOptions
        val normPortalUrl = HNormUrl(portalUrl, options)

        val sc: BasicScentSession = computeScentSessionIfAbsent()
        val portalPage = sc.load(portalUrl, options)
        val portalDoc = sc.parse(portalPage, options)
        // The anchor groups are computed once and feed both the harvest and the out-link selector
        // options.
        val anchorGroups = sc.arrangeLinks(normPortalUrl, portalDoc)

        // Blocks the request thread until the suspending harvest finishes, so the model is
        // complete before the "list" view renders.
        runBlocking {
            val result = sc.harvest(normPortalUrl, portalPage, anchorGroups)
            val group = result.tableGroup
            val doc = sc.build(group, options)
            model["outLinkSelectorOptions"] = outLinkSelectorOptions(anchorGroups)
            model["componentSelectorOptions"] = componentSelectorOptions(group)
            // An element id absent from the built document gives an empty string instead of null.
            model["tables"] = doc.body.getElementById("tables")?.html() ?: ""
            model["naturalComponents"] = doc.body.getElementById("natural-components")?.html() ?: ""
        }

        return "list"
    }

    @GetMapping("/help")
    fun help(model: MutableMap<String, Any>): String {
        model["loadOptions"] = LoadOptions.helpList
        model["harvestOptions"] = HarvestOptions.helpList
        return "help"
    }
}
