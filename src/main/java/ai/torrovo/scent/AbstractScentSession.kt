/*
 * Layers harvesting, link mining, node encoding, view building and export over the base pulsar
 * session, with most work delegated to the context's beans and to lazily created helpers. String
 * URLs are normalized into HNormUrl values whose options merge the caller's arguments with those
 * carried by the URL, loaded into WebPage records, and parsed into FeaturedDocument trees that are
 * annotated with ML labels and sometimes refetched. Those documents then go to AutoMiner for link
 * grouping and encoding, to HarvestRunner or HarvestExecutor for harvesting, and to the view
 * builders and AppFiles for output. The runner, executor and diagnostor are built on first use and
 * kept for the life of the session.
 */
package ai.torrovo.scent

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.SParser
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.pulsar.dom.nodes.node.ext.ExportPaths
import ai.torrovo.pulsar.dom.nodes.node.ext.exportPaths
import ai.torrovo.pulsar.dom.nodes.node.ext.pulsarMetaElement
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.gora.db.DbQuery
import ai.torrovo.pulsar.skeleton.common.files.ext.export
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.common.FetchEntry
import ai.torrovo.pulsar.skeleton.session.AbstractPulsarSession
import ai.torrovo.scent.analysis.AutoMiner
import ai.torrovo.scent.analysis.AutoMiningTask
import ai.torrovo.scent.common.mlLabels
import ai.torrovo.scent.context.support.AbstractScentContext
import ai.torrovo.scent.diagnosis.ScentDiagnostor
import ai.torrovo.scent.dm.HarvestExecutor
import ai.torrovo.scent.dm.HarvestRunner
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import ai.torrovo.scent.dom.nodes.node.ext.contentBytes
import ai.torrovo.scent.dom.utils.DOMUtils
import ai.torrovo.scent.entities.Converters
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.executors.AsyncExecutor
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.data.SimpleDataFrame
import ai.torrovo.scent.skeleton.ScentSession
import ai.torrovo.scent.view.builder.EntityViewBuilder
import ai.torrovo.scent.view.builder.HtmlViewBuilder
import ai.torrovo.scent.view.builder.ml.harvest.PageFlowViewBuilder
import ai.torrovo.scent.view.builder.ml.harvest.PageTableViewBuilder
import ai.torrovo.scent.view.builder.ml.harvest.TileViewBuilder
import ai.torrovo.scent.view.builder.ml.harvest.XLSXPageTableViewBuilder

import com.fasterxml.jackson.annotation.JsonIgnore
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder

import java.net.MalformedURLException
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.HashSet
import java.util.SortedSet
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.slf4j.LoggerFactory

/**
 * Concrete sessions supply the context, a session config and an integer id; the id is also what
 * toString prints.
 */
abstract class AbstractScentSession(
    context: AbstractScentContext,
    sessionConfig: VolatileConfig,
    id: Int
) : AbstractPulsarSession(context, sessionConfig, id), ScentSession {
    private val log = LoggerFactory.getLogger(AbstractScentSession::class.java)

    /**
     * Read once at construction from the session config, with false when the key is absent.
     */
    private val diagnoseEnabled = sessionConfig.getBoolean("scent.diagnostor.enabled", false)
    /**
     * Stays null when diagnosis is disabled, so ScentDiagnostor is never constructed and
     * diagnose() does nothing.
     */
    private val diagnostor by lazy { if (diagnoseEnabled) ScentDiagnostor(sessionConfig) else null }

    /**
     * Created on the first harvest or article call and reused afterwards; it receives this session
     * and calls back into it.
     */
    private val harvestRunner by lazy { HarvestRunner(this) }
    private val harvestExecutor by lazy { HarvestExecutor(this) }

    /**
     * The cast cannot fail for instances built through this constructor, which only accepts an
     * AbstractScentContext.
     */
    override val scentContext: AbstractScentContext get() = context as AbstractScentContext
    /**
     * Looked up as a bean from the context on every access rather than held in a field.
     */
    private val autoMiner get() = context.getBean(AutoMiner::class)

    /**
     * Set by close(); compareAndSet there makes repeated closes leave it true.
     */
    private val closed = AtomicBoolean()

    override fun options(args: String): HarvestOptions {
        return HarvestOptions.parse(args, sessionConfig.toVolatileConfig())
    }

    /**
     * A null handler leaves rawEvent as HarvestOptions.parse produced it.
     */
    override fun options(args: String, event: PageEventHandlers?): HarvestOptions {
        val opts = HarvestOptions.parse(args, sessionConfig.toVolatileConfig())
        if (event != null) {
            opts.rawEvent = event
        }
        return opts
    }

    /**
     * With toItemOption false the same instance is returned unchanged; with true a separate
     * item-level options object is derived from it.
     */
    override fun initOptions(options: HarvestOptions, toItemOption: Boolean): HarvestOptions {
        return if (toItemOption) options.createItemOptions() else options
    }

    override fun normalizeOrNull(url: String, options: HarvestOptions, toItemOption: Boolean): HNormUrl? {
        // Any exception thrown by normalize, including MalformedURLException, becomes null here.
        return runCatching { normalize(url, options, toItemOption) }.getOrNull()
    }

    override fun normalize(urls: Iterable<String>, options: HarvestOptions, toItemOption: Boolean): HashSet<HNormUrl> {
        // Unparsable URLs drop out as null and nil results through isNotNil; the HashSet then
        // collapses duplicates and loses the input order.
        return urls.mapNotNull { normalizeOrNull(it, options, toItemOption)?.takeIf { it.isNotNil } }.toHashSet()
    }

    @Throws(MalformedURLException::class)
    override fun normalize(url: String, options: HarvestOptions, toItemOption: Boolean): HNormUrl {
        // The base normalize may pick up arguments written into the URL itself; they come back in
        // url0.options.
        val url0 = super.normalize(url, options, toItemOption)
        val args0 = url0.options.toString()
        val args1 = options.toString()
        // The caller's options go first and the URL's own arguments after them, so options "A" and
        // URL arguments "B" give "A B". The joined string is parsed again and passed through
        // initOptions with the same toItemOption flag.
        val args = "$args1 $args0"
        return HNormUrl(url0.spec, initOptions(options(args), toItemOption))
    }

    @Throws(Exception::class)
    override fun fetchContent(page: WebPage, options: HarvestOptions): WebPage {
        // Always fetches, whatever is already stored for the page; the page is mutated in place
        // and written to the store only when options.persist is set.
        scentContext.fetchComponent.fetchContent(page)
        if (options.persist) {
            scentContext.persist(page)
        }
        return page
    }

    @Throws(Exception::class)
    override fun fetchDocument(page: WebPage, options: HarvestOptions): FeaturedDocument {
        fetchContent(page, options)
        val doc = parse(page)
        // The parse result is unboxed and rewrapped, so callers get a new FeaturedDocument around
        // the same underlying tree.
        return FeaturedDocument(doc.unbox())
    }

    @Throws(Exception::class)
    override fun load(normUrl: HNormUrl): WebPage {
        return super.load(normUrl)
    }

    @Throws(Exception::class)
    override fun loadDelay(url: String, delay: Duration, options: LoadOptions): WebPage {
        val page = load(url, options)
        // Blocks the calling thread after the load finishes; a zero or negative delay returns at
        // once, since TimeUnit.sleep ignores non-positive values.
        TimeUnit.MILLISECONDS.sleep(delay.toMillis())
        return page
    }

    override fun scan(
        urlBase: String, hOptions: HarvestOptions,
        start: Int, limit: Int, start2: Int, limit2: Int,
        scanFields: List<String>
    ): Sequence<WebPage> {
        val options = initOptions(hOptions)
        // Paging happens twice: start and limit bound the rows read from the database, and start2
        // and limit2 apply later to the rows that pass scanFilter.
        val query = DbQuery(url = urlBase, startRow = start, limit = limit, fields = scanFields.toHashSet())
        // The sequence is lazy, so nothing is filtered until it is consumed. With limit 1000,
        // start2 10 and limit2 20, at most 1000 rows are read, the first 10 that pass are skipped
        // and the next 20 are returned.
        return scentContext.webDb.query(query).asSequence().filter { scanFilter(it, options) }
            .drop(start2).take(limit2)
    }

    override fun parse(page: WebPage, hOptions: HarvestOptions, noCache: Boolean): FeaturedDocument {
        // An inactive session returns the NIL document without touching the page.
        if (!isActive) {
            return FeaturedDocument.NIL
        }

        if (page.isInternal) {
            log.warn("Page is internal | {}", page.url)
            return FeaturedDocument.NIL
        }

        // Runs before any parsing so the environment the parser relies on is in place.
        scentContext.scentEnvironment.ensureVitalEnvironment()

        val options = initOptions(hOptions)
        // The base parse honours noCache; everything after it adjusts the parsed tree.
        val document = parse(page, noCache)

        document.document.contentBytes = page.contentLength.toInt()
        // Writes the page's ML labels onto the DOM nodes before any refetch decision is made.
        DOMUtils.annotateNodes(document, page.mlLabels)
        // refetch if the page has no timestamp or a very old one
        val metaInfo = document.document.pulsarMetaElement
        if (metaInfo != null) {
            // A missing or blank timestamp becomes "0", which is the epoch, 1970-01-01. That is
            // older than ten years, so such a page is always refetched.
            val timestamp = metaInfo.attr("timestamp").ifBlank { "0" }
            val scrapeTime = Instant.ofEpochMilli(SParser(timestamp).getLong(0))
            val scrapeVersion = metaInfo.attr("version")

            // The cut-off is 3650 days before now; a page whose timestamp in milliseconds falls
            // before it is fetched again.
            val forceRefresh = scrapeTime.isBefore(Instant.now().minus(Duration.ofDays(365 * 10L)))
            if (forceRefresh) {
                // The refetched document is returned directly, so it skips the annotation above
                // and the requireNotBlank check below; note that it receives hOptions, not the
                // initialized options.
                return fetchDocument(page, hOptions)
            }
        }

        // When a selector is configured, a page whose matching element is missing or has only
        // blank text is fetched again once, with no further checks.
        if (options.requireNotBlank.isNotBlank()) {
            val element = document.selectFirstOrNull(options.requireNotBlank)
            if (element == null || element.cleanText.isBlank()) {
                return fetchDocument(page, options)
            }
        }
        // Rewrapped so the caller gets a fresh FeaturedDocument, as fetchDocument also returns.
        return FeaturedDocument(document.unbox())
    }

    override suspend fun loadDocumentDeferred(url: String, options: HarvestOptions): FeaturedDocument {
        val page = loadDeferred(url, options)
        // The page is loaded in a suspending call, while the parse itself runs synchronously in
        // the same coroutine.
        return parse(page, options)
    }

    override fun loadDocuments(urls: Iterable<String>, options: HarvestOptions): List<FeaturedDocument> {
        // Every loaded page is parsed, so parse may refetch some of them one by one; this is the
        // only list overload that passes the options to loadAll.
        return loadAll(urls, options).map { parse(it, options) }
    }

    override fun loadDocuments(urls: List<NormURL>, options: HarvestOptions): List<FeaturedDocument> {
        return loadAll(urls).map { parse(it, options) }
    }

    /**
     * Make a list of anchor lists from a featured document, with the candidate anchors categorized.
     * */
    override fun arrangeLinks(url: HNormUrl, doc: FeaturedDocument): SortedSet<AnchorGroup> {
        return autoMiner.arrangeLinks(url, doc)
    }

    /**
     * Make a list of anchor lists from a group of featured documents, with the candidate anchors categorized.
     * */
    override fun arrangeLinks(docs: List<FeaturedDocument>, options: HarvestOptions): SortedSet<AnchorGroup> {
        // An empty input returns an empty set without calling the miner.
        if (docs.isEmpty()) {
            return sortedSetOf()
        }

        return autoMiner.arrangeLinks(docs, initOptions(options))
    }

    override fun arrangeDocuments(portalUrl: HNormUrl, portalPage: WebPage, docs: Sequence<FeaturedDocument>): List<FeaturedDocument> {
        // Mining uses item-level options derived from the portal's own options, not the portal
        // options themselves.
        val itemOptions = portalUrl.hOptions.createItemOptions()
        val task = AutoMiningTask(portalUrl, portalPage, docs, itemOptions)
        return autoMiner.arrangeDocuments(task)
    }

    override fun <O> select(doc: FeaturedDocument, selector: String, transform: (Node) -> O): List<O> {
        return doc.select(selector) { transform(it) }
    }

    /**
     * Encode the nodes of the documents loaded from the urls.
     * */
    override fun encodeNodes(
        urls: Iterable<String>,
        options: HarvestOptions,
        encodeOptions: EncodeOptions,
        filter: (Node) -> Boolean
    ): SimpleDataFrame {
        // With no URLs an empty frame is returned and nothing is loaded.
        val it = urls.iterator()
        if (!it.hasNext()) {
            return SimpleDataFrame.emptyDataFrame()
        }

        val df = encodeNodes(it.next(), options, encodeOptions, filter)
        // The first URL is encoded on the calling thread to create the frame. The remaining URLs
        // are encoded on a parallel stream and appended with addLast as they finish, so row order
        // follows completion rather than input order.
        it.asSequence().toList().parallelStream().forEach { df.addLast(encodeNodes(it, options, encodeOptions, filter)) }

        return df
    }

    override fun encodeNodes(document: FeaturedDocument, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        // This overload and the encode methods below forward to the miner's encoder without
        // loading or annotating anything.
        return autoMiner.encoder.encodeNodes(document, encodeOptions, filter)
    }

    override fun encodeDocuments(
        documents: Iterable<FeaturedDocument>, encodeOptions: EncodeOptions, filter: (Node) -> Boolean
    ): SimpleDataFrame {
        return autoMiner.encoder.encodeNodes(documents, encodeOptions, filter)
    }

    override fun encodeNodes(element: Element, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        return autoMiner.encoder.encodeNodes(element, encodeOptions, filter)
    }

    override fun encodeForElements(
        rootElements: Iterable<Element>, encodeOptions: EncodeOptions, filter: (Node) -> Boolean
    ): SimpleDataFrame {
        return autoMiner.encoder.encodeForElements(rootElements, encodeOptions, filter)
    }

    override suspend fun harvest(portalUrl: String): HarvestResult {
        // The portal string may carry its arguments after the URL; URLUtils.splitUrlArgs separates
        // them, and the argument part is parsed with options(args).
        val (url, args) = URLUtils.splitUrlArgs(portalUrl)
        return harvest(url, options(args))
    }

    override suspend fun harvest(portalUrl: String, options: HarvestOptions): HarvestResult {
        return harvestRunner.harvest(portalUrl, options)
    }

    override fun submitHarvest(portalUrl: String, options: HarvestOptions): String {
        // The harvest runs asynchronously; the returned uuid is the key that getHarvestStatus
        // takes to poll the task.
        return harvestExecutor.submit(normalize(portalUrl, options)).uuid
    }

    override fun getHarvestStatus(id: String, initialStatusCode: Int): AsyncExecutor.Status<HarvestResult> {
        return harvestExecutor.getStatus(id, initialStatusCode)
    }

    /**
     * If a page has been fully loaded and parsed into a DOM tree, we call it a standard document.
     * The HTML page which contains a list of links to the other HTML pages are portal pages.
     * A portal page points to a list of the other web pages, among which some are standard documents.
     *
     * A portal web page which is in the center of a website with more out links is known as a hub,
     * and the pages pointed to by a hub page are called authorities.
     * */
    override fun harvest(portalUrl: HNormUrl, portalPage: WebPage, documents: Sequence<FeaturedDocument>): HarvestResult {
        // This overload registers the task with the AutoMiner's tracker, while the suspend
        // overloads below use the runner's tracker. computeIfAbsent reuses an existing status for
        // the same portal URL.
        val taskStatus = autoMiner.activeHarvestTracker.computeIfAbsent(portalUrl)
        val tableGroup = harvestRunner.harvest(portalUrl, portalPage, documents)
        return HarvestResult(taskStatus, tableGroup)
    }

    override fun harvest(documents: Sequence<FeaturedDocument>, options: HarvestOptions): HarvestResult {
        // A random UUID makes each synthetic portal URL distinct, so separate calls never share a
        // tracker entry. The page shell is created without any fetch.
        val portalUrl = HNormUrl("http://example.com/${UUID.randomUUID()}", options)
        val portalPage = FetchEntry.createPageShell(portalUrl)
        return harvest(portalUrl, portalPage, documents)
    }

    override fun harvestArticle(url: String, options: HarvestOptions): TextDocument {
        // The page is loaded first, possibly from the store, and then handed to the runner for
        // article extraction.
        return harvestRunner.harvestArticle(load(url, options))
    }

    override fun harvestArticle(baseUrl: String, htmlContent: String, options: HarvestOptions): TextDocument {
        return harvestRunner.harvestArticle(baseUrl, htmlContent, options)
    }

    override fun harvestArticle(page: WebPage): TextDocument {
        return harvestRunner.harvestArticle(page)
    }

    @Throws(IllegalArgumentException::class)
    override fun harvestArticles(portalUrl: String, args: String): List<TextDocument> {
        return harvestArticles(portalUrl, options(args))
    }

    @Throws(IllegalArgumentException::class)
    override suspend fun harvestArticlesDeferred(portalUrl: String, args: String): List<TextDocument> {
        return harvestArticlesDeferred(portalUrl, options(args))
    }

    @Throws(IllegalArgumentException::class)
    override fun harvestArticles(portalUrl: String, hOptions: HarvestOptions): List<TextDocument> {
        // runBlocking holds the calling thread until the suspending version finishes.
        return runBlocking { harvestArticlesDeferred(portalUrl, hOptions) }
    }

    @Throws(IllegalArgumentException::class)
    override suspend fun harvestArticlesDeferred(portalUrl: String, hOptions: HarvestOptions): List<TextDocument> {
        return harvestRunner.harvestArticles(portalUrl, hOptions)
    }

    override suspend fun harvest(portalUrl: HNormUrl, page: WebPage, anchorGroups: SortedSet<AnchorGroup>): HarvestResult {
        val taskStatus = harvestRunner.activeHarvestTracker.computeIfAbsent(portalUrl)
        return harvestRunner.harvest(portalUrl, page, anchorGroups, taskStatus)
    }

    override suspend fun harvest(
        portalUrl: HNormUrl, portalPage: WebPage, anchorGroup: AnchorGroup, hOptions: HarvestOptions
    ): PageTableGroup {
        val taskStatus = harvestRunner.activeHarvestTracker.computeIfAbsent(portalUrl)
        return harvestRunner.harvest(portalUrl, portalPage, anchorGroup, hOptions, taskStatus)
    }

    override suspend fun harvest(
        portalUrl: HNormUrl, portalPage: WebPage, urls: Iterable<String>, options: HarvestOptions
    ): PageTableGroup {
        // Unlike the two overloads above, this path registers no tracker status.
        return harvestRunner.harvest(portalUrl, portalPage, urls, options)
    }

    override fun scanHarvest(urlBase: String, options: HarvestOptions, start: Int, limit: Int): PageTableGroup {
        return harvestRunner.scanHarvest(urlBase, options, start, limit)
    }

    override fun build(pageEntity: PageEntity): FeaturedDocument {
        val builder = HtmlViewBuilder(pageEntity, sessionConfig)
        return builder.buildDocument()
    }

    override fun build(tableGroup: PageTableGroup, options: HarvestOptions): FeaturedDocument {
        // An empty group yields the NIL document before either builder runs.
        if (tableGroup.isEmpty) return FeaturedDocument.NIL

        val xlsxBuilder = XLSXPageTableViewBuilder(tableGroup)
        // The XLSX view is built first; only the HTML page-table view is returned.
        xlsxBuilder.build()

        // page tables
        val htmlTemplateResource = "wwwroot/template/page.table.anno.html"
        val builder = PageTableViewBuilder(tableGroup, htmlTemplateResource, false)
        return builder.build()
    }

    override fun buildAll(tableGroup: PageTableGroup, options: HarvestOptions): Map<Path, FeaturedDocument> {
        // Any exception from building or writing becomes an empty map, so a partial export can
        // still leave files on disk.
        return kotlin.runCatching { buildAll0(tableGroup, options) }.getOrNull() ?: mapOf()
    }
    
    private fun buildAll0(tableGroup: PageTableGroup, options: HarvestOptions): Map<Path, FeaturedDocument> {
        if (tableGroup.isEmpty) return mapOf()

        val xlsxBuilder = XLSXPageTableViewBuilder(tableGroup)
        xlsxBuilder.build()

        val exportedDocuments = mutableMapOf<Path, FeaturedDocument>()
        
        // page tables
        val htmlTemplateResource = "wwwroot/template/page.table.anno.html"
        val builder = PageTableViewBuilder(tableGroup, htmlTemplateResource, false)
        // The page-table document is written twice, first to the group's own path and then to the
        // shared "last" view. The base URI is reset before each write so each file matches its
        // location, and both map entries hold the same object, which keeps the last base URI.
        var doc = builder.build()
        var path = tableGroup.tableViewPath
        doc.document.setBaseUri(path.toString())
        exportTo(doc, path)
        exportedDocuments[path] = doc
        // also update the last view
        path = AppPaths.REPORT_DIR.resolve("harvest/corpus/last-page-tables.htm")
        doc.document.setBaseUri(path.toString())
        exportTo(doc, path)
        exportedDocuments[path] = doc
        
        // page flows
        val builder2 = PageFlowViewBuilder(tableGroup)
        doc = builder2.build()
        path = tableGroup.flowViewPath
        doc.document.setBaseUri(path.toString())
        // Flow views are saved from outerHtml with pretty printing off instead of going through
        // exportTo.
        doc.document.outputSettings().prettyPrint(false)
        AppFiles.saveTo(doc.document.outerHtml(), path, true)
        exportedDocuments[path] = doc
        // also update the last view
        path = AppPaths.REPORT_DIR.resolve("harvest/corpus/last-page-flows.htm")
        doc.document.setBaseUri(path.toString())
        doc.document.outputSettings().prettyPrint(false)
        AppFiles.saveTo(doc.document.outerHtml(), path, true)
        exportedDocuments[path] = doc
        
        return exportedDocuments
    }

    override fun buildJson(tableGroup: PageTableGroup): String {
        // The table group is converted to a serializable form before Gson sees it.
        val writable = Converters.convert(tableGroup)

        val gson = GsonBuilder()
            .disableInnerClassSerialization()
            .disableJdkUnsafe()
            .serializeSpecialFloatingPointValues()
            .addSerializationExclusionStrategy(object : ExclusionStrategy {
                override fun shouldSkipField(attr: FieldAttributes): Boolean {
                    // Fields marked with Jackson's JsonIgnore are skipped, so one annotation hides
                    // a field from both serializers.
                    return attr.annotations.any { it.annotationClass == JsonIgnore::class }
                }

                override fun shouldSkipClass(clazz: Class<*>): Boolean {
                    return false
                }
            })
            .registerTypeAdapter(Duration::class.java, com.google.gson.JsonSerializer<Duration> { d, _, _ -> com.google.gson.JsonPrimitive(d.toString()) })
            .setPrettyPrinting()
            .create()
        
        return gson.toJson(writable)
    }

    override fun buildBy(pageEntity: PageEntity, builder: HtmlViewBuilder): FeaturedDocument {
        return builder.buildDocument()
    }

    override fun buildBy(pageEntity: PageEntity, builder: EntityViewBuilder) {
        builder.build()
    }

    override fun buildBy(document: FeaturedDocument, builder: TileViewBuilder): FeaturedDocument {
        return builder.build(document)
    }

    override fun diagnose() {
        diagnostor?.diagnose()
        // The report file is named by the current epoch second under the diagnosis report
        // directory; with diagnosis disabled, both calls do nothing.
        diagnostor?.reportTo(AppPaths.REPORT_DIR.resolve("diagnosis").resolve("${Instant.now().epochSecond}.htm"))
    }

    override fun export(page: WebPage, ident: String, suffix: String): Path {
        return AppFiles.export(page, ident, suffix)
    }

    /**
     * Export a document to the export path of the given type.
     * */
    override fun export(doc: FeaturedDocument, type: ExportPaths.Type, deleteIfExists: Boolean): Path {
        val document = doc.document
        // Four types map to named export paths; every other type is resolved through byType.
        val path = when (type) {
            ExportPaths.Type.TILE -> document.exportPaths.tileView
            ExportPaths.Type.ENTITY -> document.exportPaths.entityView
            ExportPaths.Type.PORTAL -> document.exportPaths.portal
            ExportPaths.Type.ANNOTATED -> document.exportPaths.annotatedView
            else -> document.exportPaths.byType(type)
        }

        // Writes the HTML string, while exportTo below writes the same HTML as bytes.
        return AppFiles.saveTo(doc.html, path, deleteIfExists)
    }

    /**
     * Export a document to the given path.
     * */
    override fun exportTo(doc: FeaturedDocument, path: Path, deleteIfExists: Boolean): Path {
        return AppFiles.saveTo(doc.html.toByteArray(), path, deleteIfExists)
    }

    override fun close() {
        // Marking the session closed is idempotent, but super.close() runs on every call.
        closed.compareAndSet(false, true)
        super.close()
    }

    override fun toString() = "#$id"

    private fun encodeNodes(url: String, options: HarvestOptions, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame {
        val page = load(url, options)
        // parse has already annotated the nodes with the page's labels, and this line applies them
        // again before encoding.
        val document = parse(page, options)
        DOMUtils.annotateNodes(document, page.mlLabels)
        return autoMiner.encoder.encodeNodes(document, encodeOptions, filter)
    }

    // accept only successfully fetched pages whose content is larger than the minimum size
    private fun scanFilter(page: WebPage, options: HarvestOptions): Boolean {
        // Both the reported length and the actual byte count must exceed the minimum. With a
        // minimum of 1000, a reported length of 1500 and an array of 800 bytes, the page is
        // rejected; null content counts as 0 bytes.
        val minimalSize = options.scanMinimumContentSize
        return page.protocolStatus.isSuccess && page.contentLength > minimalSize
                && (page.content?.array()?.size ?: 0) > minimalSize
    }
}
