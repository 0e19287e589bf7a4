/*
 * Shared base for web controllers. It keeps one scent session per HTTP session and turns a
 * request's query string into harvest and load option arguments, filling a view model with them.
 * It also supplies choice lists for expiry and selector dropdowns. parseHarvestParamsFromForm
 * reads scentSession, so its first call in an HTTP session creates and stores the scent session
 * through computeScentSessionIfAbsent.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.dom.nodes.node.ext.uniqueName
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.context.ScentContexts
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import ai.torrovo.scent.dom.nodes.node.ext.path
import ai.torrovo.scent.entities.PageTableGroup
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpSession
import org.apache.http.client.utils.URLEncodedUtils
import org.apache.http.message.BasicNameValuePair
import java.nio.charset.Charset

open class ControllerBase(val httpSession: HttpSession) {

    companion object {
        /**
         * The http session attribute under which the scent session is kept.
         * */
        private const val SCENT_SESSION_KEY = "SCENT_SESSION"
    }

    /**
     * Each read goes through computeScentSessionIfAbsent, so the first access creates and stores
     * the session and later accesses return the stored one.
     */
    val scentSession get() = computeScentSessionIfAbsent()

    fun parseHarvestParamsFromForm(model: MutableMap<String, Any>, request: HttpServletRequest) {
        val charset = Charset.forName("UTF-8")
        // Parameters whose value is null or empty are dropped, so "u=&ol=x" keeps only ol.
        val nvps = URLEncodedUtils.parse(request.queryString, charset).filter { !it.value.isNullOrEmpty() }
        // If a name repeats, associateTo keeps the last value.
        val params = nvps.associateTo(mutableMapOf<String, String>()) { it.name to it.value }
        // A value typed into an "-input" field overrides the matching select: "ol=a&ol-input=b"
        // ends with ol=b.
        params["ol-input"]?.let { params["ol"] = it }
        params["c-input"]?.let { params["c"] = it }

        val nvps2 = params.map { BasicNameValuePair(it.key, it.value) }

        val baseUri = request.requestURL.append('?').append(request.queryString).toString()
                .substringBefore("/q?")
        val queryString = URLEncodedUtils.format(nvps2, charset)
        val optionNames = HarvestOptions.OPTION_NAMES union LoadOptions.optionNames
        // option names are registered with a leading dash
        val validOptions = nvps2.filter { "-${it.name}" in optionNames }
        val args1 = validOptions.joinToString(" ") {
            when {
                // A value containing whitespace is quoted so it parses as one argument: value "a
                // b" gives -name "a b", and value "x" gives -name x.
                Regex("""\s+""").containsMatchIn(it.value) -> "-${it.name} \"${it.value}\""
                else -> "-${it.name} ${it.value}"
            }
        }
        // The raw advanced-options text is appended after the recognised options, so it is parsed
        // into the same options object.
        val advancedOptions = nvps2.firstOrNull { it.name == "advanced-options" }?.value ?: ""
        val options = scentSession.options("$args1 $advancedOptions")
                .also {
                    it.ignoreFailure = true
                    it.isIncognito = true
                    it.loadAnchorGroup = true
                }
        model["u"] = params["u"] ?: ""
        model["args"] = args1
        model["options"] = options
        model["params"] = params
        model["expireOptions"] = expireOptions()
        model["itemExpireOptions"] = itemExpireOptions()
        model["thisUrl"] = request.requestURL.toString() + "?" + request.queryString
        // Points at the /api/h endpoint under baseUri, carrying the filtered and re-encoded
        // parameters.
        model["jsonApi"] = "$baseUri/api/h?$queryString"
    }

    /**
     * ISO-8601 durations, from one second up to one week, paired with Chinese display labels.
     */
    fun expireOptions(): List<Pair<String, String>> {
        return listOf(
                "PT1S" to "立即",
                "PT10M" to "10分钟",
                "PT1H" to "1小时",
                "PT12H" to "12小时",
                "PT24H" to "1天",
                "PT168H" to "1周"
        )
    }

    fun itemExpireOptions(): List<Pair<String, String>> {
        return expireOptions()
    }

    /**
     * Anchor groups without a component or element are skipped. When selectors repeat, the first
     * element's name is kept.
     */
    fun outLinkSelectorOptions(anchorGroups: Collection<AnchorGroup>): List<Pair<String, String>> {
        val elements = anchorGroups.mapNotNull { it.component?.element }
        return elements.map { it.path.selector2 to it.uniqueName }.distinctBy { it.first }
    }

    fun componentSelectorOptions(group: PageTableGroup): List<Pair<String, String>> {
        return group.recognizedComponents
    }

    /**
     * The lock is this controller instance. A stored attribute that is missing or not a
     * BasicScentSession is replaced by a newly created session.
     */
    @Synchronized protected fun computeScentSessionIfAbsent(): BasicScentSession {
        var ss = httpSession.getAttribute(SCENT_SESSION_KEY)
        if (ss !is BasicScentSession) {
            ss = ScentContexts.createSession()
            httpSession.setAttribute(SCENT_SESSION_KEY, ss)
        }
        return ss
    }
}
