/*
 * Loads web pages through a ScentSession, parses them into FeaturedDocuments and reshapes them for
 * display. Requests built from W3DocumentRequest pass through three loadDocument overloads.
 * Together they refuse internal URLs, make links absolute, strip scripts, styles and attributes as
 * asked, and rewrite anchors back through /api/w3doc. loadDocumentForDataAnnotation adds
 * annotation scripts and a stylesheet on top, falling back to an empty shell when loading is
 * refused. Other methods list exported annotation HTML files or return the loaded WebPage next to
 * its parsed document.
 */
package ai.torrovo.scent.rest.api.service.v1

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.STANDARD_ATTRIBUTES
import ai.torrovo.pulsar.dom.nodes.forEachElement
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.ExportPaths
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.rest.api.entities.PromptRequest
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.common.UrlGuard
import ai.torrovo.scent.rest.api.serialize.W3DocumentRequest
import ai.torrovo.scent.skeleton.ScentSession
import org.jsoup.nodes.Attribute
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.net.URLEncoder
import java.nio.file.Files
import java.util.Base64
import java.util.LinkedHashSet
import kotlin.reflect.full.memberProperties
import kotlin.streams.asSequence

@Service
class LoadServiceV1 {

    private val logger = LoggerFactory.getLogger(LoadServiceV1::class.java)

    @Autowired
    lateinit var session: ScentSession

    /**
     * Pages on this machine or a private network are refused unless this is set.
     * */
    @Value("\${scent.load.internal.allowed:false}")
    var internalUrlAllowed: Boolean = false

    fun getOrNull(url: String) = session.getOrNull(url)

    /**
     * Collects entries into one insertion-ordered set in two passes, so duplicates collapse and a
     * missing directory gives an empty set.
     */
    fun listAnnotationTasks(): Set<String> {
        val dir = AppPaths.DOC_EXPORT_DIR.resolve("annotate")
        if (Files.notExists(dir)) {
            return setOf()
        }

        val urls = LinkedHashSet<String>()
        // First pass walks the whole tree and takes the file URI of each .html file whose path
        // contains ".ml"; the stream is closed by use.
        Files.walk(dir).use { paths -> paths
            .filter { it.toString().contains(".ml") }
            .filter { Files.isRegularFile(it) }
            .filter { it.fileName.toString().endsWith(".html") }.forEach { urls.add(it.toUri().toString()) }
        }

        // Second pass looks only at direct children and adds each file's parsed normalized URI,
        // skipping files where that is null.
        Files.list(dir).use { paths -> paths
            .filter { Files.isRegularFile(it) }
            .filter { it.fileName.toString().endsWith(".html") }
            .asSequence()
            .mapNotNullTo(urls) { Documents.parse(it, "UTF-8").normalizedURI }
        }

        logger.info("Total {} HTML files in {}", urls.size, dir)

        return urls
    }

    fun load(url: String) = session.load(url)

    /**
     * A refused or blocked URL yields NIL, so a shell for request.url stands in and still receives
     * the injected resources.
     */
    fun loadDocumentForDataAnnotation(
        request: W3DocumentRequest,
        contextPath: String = "/"
    ): FeaturedDocument {
        var document = loadDocument(request)
        if (document.isNil) {
            document = FeaturedDocument.createShell(request.url)
        }

        injectResource(document, contextPath)

        return document
    }

    fun loadDocument(
        url: String,
        args: String?,
        noScripts: Boolean = true
    ): FeaturedDocument {
        // A URL containing ":8182" is refused whatever the setting; the internal-host check
        // applies only while internalUrlAllowed is false. Refusal returns NIL instead of throwing.
        if (url.contains(":8182") || (!internalUrlAllowed && UrlGuard.isInternal(url))) {
            logger.warn("Unexpected url, internal url is not allowed | {}", url)
            return FeaturedDocument.NIL
        }

        val document = loadDocument(url, args)

        // Links become absolute before any stripping, and proxyLinks later reads these absolute
        // values through abs:href.
        document.absoluteLinks()

        if (noScripts) {
            document.stripScripts()
        }

        return document
    }

    fun loadDocument(request: W3DocumentRequest): FeaturedDocument {
        AuthGuard(request.authToken)

        // Anchors rewritten by proxyLinks point at /api/w3doc?, so such a URL is refused here
        // instead of being loaded again.
        if (request.url.contains("/w3doc?")) {
            logger.warn("Url is not allowed | {}", request.url)
            return FeaturedDocument.NIL
        }

        // A null flag counts as false, so scripts are kept unless noScripts is explicitly true,
        // unlike the overload's default of true.
        val noScripts = request.noScripts == true
        val document = loadDocument(request.url, request.args, noScripts)

        // delete style sheets if styles are not needed
        if (request.minimal == true || request.noStyle == true) {
            document.stripStyles()
        }

        stripAttributes(document, request)
        if (request.proxyLinks) {
            proxyLinks(document, request)
        }

        return document
    }

    fun loadDocument(uri: String, args: String?): FeaturedDocument {
        // A null args becomes an empty string before the session builds its options.
        val page = session.load(uri, args ?: "")
        return session.parse(page, true)
    }

    fun loadDocumentWithFileCache(uri: String, args: String?): FeaturedDocument {
        // When the annotated view already exists on disk it is parsed from there and the session
        // is not used.
        val path = ExportPaths(uri).annotatedView
        if (Files.exists(path)) {
            return Documents.parse(path, "UTF-8")
        }

        val page = session.load(uri, args ?: "")
        return session.parse(page, true)
    }

    fun loadDocument2(url: String, args: String? = null): Pair<WebPage, FeaturedDocument> {
        if (url.contains(":8182") || (!internalUrlAllowed && UrlGuard.isInternal(url))) {
            logger.warn("Unexpected url, internal url is not allowed | {}", url)
            return GoraWebPage.NIL to FeaturedDocument.NIL
        }

        val page = session.load(url, args ?: "")
        return page to session.parse(page, true)
    }

    /**
     * The actions must be registered on the options before session.load uses them; addLast runs
     * them after any existing ready handlers, passing each action string to driver.instruct in
     * list order.
     */
    fun loadDocument2(request: PromptRequest): Pair<WebPage, FeaturedDocument> {
        val options = session.options(request.args ?: "")
        val be = options.eventHandlers.browseEventHandlers

        request.actions?.let { actions ->
            be.onDocumentActuallyReady.addLast { _, driver ->
                actions.forEach { driver.instruct(it) }
            }
        }

        val page = session.load(request.url, options)
        return page to session.parse(page)
    }

    private fun stripAttributes(document: FeaturedDocument, request: W3DocumentRequest) {
        // minimal or noAttributes removes every attribute, while noImg and noMedia both remove
        // only src. For example, with only noImg set, an element with src and data-x keeps data-x.
        val removeFilter = { a: Attribute ->
            request.minimal == true || (request.noImg == true && a.key == "src")
                    || (request.noMedia == true && a.key == "src")
                    || request.noAttributes == true
                    || (request.noCustomAttributes == true && a.key !in STANDARD_ATTRIBUTES)
        }
        document.document.forEachElement {
            // filter builds a separate list first, so attributes are removed without changing the
            // collection being iterated.
            it.attributes().filter(removeFilter).forEach { a -> it.removeAttr(a.key) }
        }
    }

    private fun proxyLinks(document: FeaturedDocument, request: W3DocumentRequest) {
        val encoder = Base64.getUrlEncoder()
        val excludes = listOf("url", "authToken")
        val props = W3DocumentRequest::class.memberProperties.associateBy { it.name }
        // Every non-null request property except url and authToken becomes a URL-encoded key=value
        // pair joined by "&", so proxied links carry the same options; if all are null the result
        // is empty.
        val inheritedArgs = props.entries.asSequence()
            .filter { it.key !in excludes }
            .map { it.key to props[it.key]?.get(request) }
            .filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }

        // route every anchor through the document proxy, keeping the original link
        document.document.forEachElement {
            if (isAnchor(it)) {
                // The first pass stores the absolute link, so a later pass encodes that link and
                // not the already proxied href.
                var href = it.attr("data-original-href")
                if (href.isBlank()) {
                    href = it.attr("abs:href")
                    it.attr("data-original-href", href)
                }

                // The URL-safe Base64 alphabet uses - and _ instead of + and /, keeping the link
                // readable as a query value.
                val base64Url = encoder.encodeToString(href.toByteArray())
                val urlAgent = "/api/w3doc?url=$base64Url&$inheritedArgs"
                it.attr("href", urlAgent)
            }
        }
    }

    private fun injectResource(document: FeaturedDocument, contextPath: String) {
        val doc = document.document
        // Removing the trailing slash turns "/" into "", giving "/js/layui.js", and "/app/" into
        // "/app/js/layui.js".
        val cp = contextPath.removeSuffix("/")
        val scriptPaths = arrayOf("js/layui.js", "js/preload.gen.js", "js/annotation.js")
        // Scripts are appended to the end of body in the listed order, after the page's own
        // content.
        scriptPaths.toList().forEach { doc.createElement("script").attr("src", "$cp/$it").appendTo(doc.body()) }

        doc.createElement("link").attr("href", "$cp/css/layui.css").attr("rel", "stylesheet").attr("type", "text/css")
            .appendTo(doc.head())
    }
}
