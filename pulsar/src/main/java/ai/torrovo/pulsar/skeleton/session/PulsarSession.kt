package ai.torrovo.pulsar.skeleton.session

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.common.urls.PlainUrl
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.common.url.ListenableHyperlink
import java.nio.file.Path

/**
 * A session loads pages (from the page store, or by a fetch), parses them into documents and submits urls to
 * the crawl loop. Urls may carry load arguments after a space: `https://a.b/c -i 1d`.
 */
interface PulsarSession : AutoCloseable {
    val id: Int
    val context: PulsarContext
    val sessionConfig: VolatileConfig
    val unmodifiedConfig: ImmutableConfig
    /** the process-wide cache of the context: the url pool and the pages and documents loaded lately */
    val globalCache: GlobalCache get() = context.getBean(GlobalCacheFactory::class).globalCache

    fun normalize(url: String, options: LoadOptions, toItemOption: Boolean = false): NormURL

    fun load(url: String): WebPage
    fun load(url: String, args: String): WebPage
    fun load(url: String, options: LoadOptions): WebPage
    fun load(url: UrlAware): WebPage
    fun load(normUrl: NormURL): WebPage
    suspend fun loadDeferred(url: String, options: LoadOptions): WebPage
    fun loadAll(urls: Iterable<String>, options: LoadOptions): List<WebPage>
    fun loadAll(normUrls: List<NormURL>): List<WebPage>

    /** the stored page of [url], or null; no fetch */
    fun getOrNull(url: String): WebPage?

    /** the stored page of [url], or the internal NIL page; no fetch */
    fun get(url: String): WebPage = getOrNull(url) ?: GoraWebPage.NIL

    /** the normalized url, or null if the url is bad */
    fun normalizeOrNull(url: String): NormURL? =
        normalize(url, LoadOptions.parse("", sessionConfig)).takeIf { it.isNotNil }

    /** the normalized url of a hyperlink under its own args, or null if the url is bad */
    fun normalizeOrNull(url: UrlAware): NormURL? =
        normalize(url.url, LoadOptions.parse(url.args ?: "", sessionConfig)).takeIf { it.isNotNil }

    fun parse(page: WebPage): FeaturedDocument
    fun parse(page: WebPage, noCache: Boolean): FeaturedDocument

    fun loadDocument(url: String): FeaturedDocument = parse(load(url))
    fun loadDocument(url: String, args: String): FeaturedDocument = parse(load(url, args))
    fun loadDocument(url: String, options: LoadOptions): FeaturedDocument = parse(load(url, options))

    /** load the portal page, then the pages its out links (`-outLinkSelector`, at most `-topLinks`) point to */
    fun loadOutPages(portalUrl: String): List<WebPage> = loadOutPages(portalUrl, "")
    fun loadOutPages(portalUrl: String, args: String): List<WebPage> = loadOutPages(normalize(portalUrl, LoadOptions.parse(args, sessionConfig)))
    fun loadOutPages(portalUrl: UrlAware): List<WebPage> = loadOutPages(portalUrl.url, portalUrl.args ?: "")
    fun loadOutPages(portalUrl: NormURL): List<WebPage> {
        val options = portalUrl.options
        val document = parse(load(portalUrl))
        val selector = options.outLinkSelector.ifBlank { "a[href]" }
        document.absoluteLinks()
        val links = document.select(selector).map { it.attr("abs:href") }.filter { it.isNotBlank() }
            .distinct().take(options.topLinks)
        return loadAll(links.map { normalize(it, options, toItemOption = true) })
    }

    /** load the portal page, then submit the pages its out links point to, loaded with the item options and their event handlers */
    fun submitForOutPages(portalUrl: String, options: LoadOptions): PulsarSession {
        val normUrl = normalize(portalUrl, options)
        val itemOptions = normUrl.options.createItemOptions()
        val document = parse(load(normUrl))
        document.absoluteLinks()
        document.select(normUrl.options.outLinkSelector.ifBlank { "a[href]" }).map { it.attr("abs:href") }
            .filter { it.isNotBlank() }.distinct().take(normUrl.options.topLinks)
            .forEach { submit(ListenableHyperlink(it, args = "$itemOptions").also { link -> link.eventHandlers = normUrl.options.itemEventHandlers }) }
        return this
    }

    /** add [url] to the crawl loop */
    fun submit(url: UrlAware): PulsarSession
    fun submit(url: UrlAware, options: LoadOptions): PulsarSession {
        url.args = "${options} ${url.args ?: ""}".trim()
        return submit(url)
    }
    fun submitAll(urls: Collection<UrlAware>, options: LoadOptions): PulsarSession {
        urls.forEach { submit(it, options) }
        return this
    }
    fun submitAll(urls: Iterable<String>, options: LoadOptions): PulsarSession = submitAll(urls.map { PlainUrl(it) }, options)

    fun persist(page: WebPage)
    fun flush()

    /** write the html of [doc] to a file under the export directory */
    fun export(doc: FeaturedDocument): Path
    /** write the html of [doc] to `DOC_EXPORT_DIR/<host>/<ident><name of the url>.htm` */
    fun export(doc: FeaturedDocument, ident: String): Path
    fun exportTo(page: WebPage, path: Path): Path
}
