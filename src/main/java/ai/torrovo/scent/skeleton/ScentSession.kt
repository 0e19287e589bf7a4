package ai.torrovo.scent.skeleton

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.pulsar.dom.nodes.node.ext.ExportPaths
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.session.PulsarSession
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.executors.AsyncExecutor
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.data.SimpleDataFrame
import ai.torrovo.scent.view.builder.EntityViewBuilder
import ai.torrovo.scent.view.builder.HtmlViewBuilder
import ai.torrovo.scent.view.builder.ml.harvest.TileViewBuilder

import java.nio.file.Path
import java.time.Duration
import java.util.SortedSet

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * Extends PulsarSession with harvest, encode and build operations that take HarvestOptions.
 */
interface ScentSession : PulsarSession {

    val isActive: Boolean

    val scentContext: ScentContext

    /**
     * Builds HarvestOptions from an argument string. The overload below also takes page event
     * handlers, which may be null.
     */
    fun options(args: String): HarvestOptions

    fun options(args: String, event: PageEventHandlers?): HarvestOptions

    /**
     * toItemOption defaults to false here and in the normalize overloads below.
     */
    fun initOptions(options: HarvestOptions, toItemOption: Boolean = false): HarvestOptions

    /**
     * May return null instead of a normalized url, so callers must handle that case.
     */
    fun normalizeOrNull(url: String, options: HarvestOptions, toItemOption: Boolean = false): HNormUrl?

    fun normalize(urls: Iterable<String>, options: HarvestOptions, toItemOption: Boolean = false): HashSet<HNormUrl>

    fun normalize(url: String, options: HarvestOptions, toItemOption: Boolean = false): HNormUrl

    @Throws(Exception::class)
    fun fetchContent(page: WebPage, options: HarvestOptions): WebPage

    @Throws(Exception::class)
    fun fetchDocument(page: WebPage, options: HarvestOptions): FeaturedDocument

    // load

    @Throws(Exception::class)
    fun load(normUrl: HNormUrl): WebPage

    /**
     * Takes plain LoadOptions rather than HarvestOptions, unlike the other load methods here.
     */
    @Throws(Exception::class)
    fun loadDelay(url: String, delay: Duration, options: LoadOptions): WebPage

    // scan

    fun scan(urlBase: String, hOptions: HarvestOptions,
             start: Int = 0, limit: Int = Int.MAX_VALUE,
             start2: Int = 0, limit2: Int = Int.MAX_VALUE,
             scanFields: List<String> = emptyList()
    ): Sequence<WebPage>

    // parse

    fun parse(page: WebPage, hOptions: HarvestOptions, noCache: Boolean = false): FeaturedDocument

    /**
     * This is a suspend function, so it can only be called from a coroutine or another suspend
     * function.
     */
    suspend fun loadDocumentDeferred(url: String, options: HarvestOptions): FeaturedDocument

    fun loadDocuments(urls: Iterable<String>, options: HarvestOptions): List<FeaturedDocument>

    /**
     * This overload takes urls already normalized as NormURL. The one above takes raw strings.
     */
    fun loadDocuments(urls: List<NormURL>, options: HarvestOptions): List<FeaturedDocument>

    fun arrangeLinks(url: HNormUrl, doc: FeaturedDocument): SortedSet<AnchorGroup>

    /**
     * Returns a SortedSet, so anchor groups come back in comparator order, with no duplicates
     * under that ordering.
     */
    fun arrangeLinks(docs: List<FeaturedDocument>, options: HarvestOptions): SortedSet<AnchorGroup>

    fun arrangeDocuments(portalUrl: HNormUrl, portalPage: WebPage, docs: Sequence<FeaturedDocument>): List<FeaturedDocument>

    /**
     * The element type of the result is whatever transform returns.
     */
    fun <O> select(doc: FeaturedDocument, selector: String, transform: (Node) -> O): List<O>

    // encode

    /**
     * Creates a data frame from a single document. The user defined expressions can
     * then be arbitrarily applied to calculate features and labels.
     * */
    fun encodeNodes(document: FeaturedDocument, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame

    fun encodeDocuments(documents: Iterable<FeaturedDocument>, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame

    fun encodeNodes(urls: Iterable<String>, options: HarvestOptions, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame

    /**
     * Creates a data frame from a single element, the user defined expressions can
     * then be arbitrarily applied to calculate features and labels.
     * */
    fun encodeNodes(element: Element, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame

    /**
     * Create a data frame for the expression list applied for each element in [rootElements],
     * */
    fun encodeForElements(rootElements: Iterable<Element>, encodeOptions: EncodeOptions, filter: (Node) -> Boolean): SimpleDataFrame

    // harvest support, fetch, calculate, identify, scrape and emit

    /**
     * Harvest all hyperlinks from a portal page, and scrape all the out links
     *
     * @param portalUrl The url to the portal page
     * https://www.toutiao.com/api/pc/feed/?category=__all__
     * */
    suspend fun harvest(portalUrl: String): HarvestResult?

    /**
     * Harvest all hyperlinks from a portal page, and scrape all the out links.
     *
     * @param portalUrl The url to the portal page
     * https://www.toutiao.com/api/pc/feed/?category=__all__
     * @param options The options for the portal page
     * */
    suspend fun harvest(portalUrl: String, options: HarvestOptions): HarvestResult?

    fun submitHarvest(portalUrl: String, options: HarvestOptions): String

    /**
     * When no status code is given, the initial status is 404, the HTTP "not found" code.
     */
    fun getHarvestStatus(id: String, initialStatusCode: Int = ResourceStatus.SC_NOT_FOUND): AsyncExecutor.Status<HarvestResult>

    /**
     * Harvest all entities from the portal page and the given documents.
     * */
    fun harvest(portalUrl: HNormUrl, portalPage: WebPage, documents: Sequence<FeaturedDocument>): HarvestResult

    fun harvest(documents: Sequence<FeaturedDocument>, options: HarvestOptions): HarvestResult

    fun harvestArticle(url: String, options: HarvestOptions): TextDocument

    fun harvestArticle(baseUrl: String, htmlContent: String, options: HarvestOptions): TextDocument

    fun harvestArticle(page: WebPage): TextDocument

    /**
     * This is the argument-string form. The overloads below take HarvestOptions, and the Deferred
     * ones suspend.
     */
    @Throws(IllegalArgumentException::class)
    fun harvestArticles(portalUrl: String, args: String): List<TextDocument>

    @Throws(IllegalArgumentException::class)
    suspend fun harvestArticlesDeferred(portalUrl: String, args: String): List<TextDocument>

    @Throws(IllegalArgumentException::class)
    fun harvestArticles(portalUrl: String, hOptions: HarvestOptions): List<TextDocument>

    @Throws(IllegalArgumentException::class)
    suspend fun harvestArticlesDeferred(portalUrl: String, hOptions: HarvestOptions): List<TextDocument>

    /**
     * The result may be null here, unlike the non-suspending harvest overloads above.
     */
    suspend fun harvest(portalUrl: HNormUrl, page: WebPage, anchorGroups: SortedSet<AnchorGroup>): HarvestResult?

    suspend fun harvest(portalUrl: HNormUrl,
      portalPage: WebPage,
      anchorGroup: AnchorGroup,
      hOptions: HarvestOptions
    ): PageTableGroup?

    suspend fun harvest(portalUrl: HNormUrl, portalPage: WebPage, urls: Iterable<String>, options: HarvestOptions): PageTableGroup?

    fun scanHarvest(urlBase: String, options: HarvestOptions, start: Int = 0, limit: Int = 40): PageTableGroup

    // build

    fun build(pageEntity: PageEntity): FeaturedDocument

    fun build(tableGroup: PageTableGroup, options: HarvestOptions): FeaturedDocument

    /**
     * Returns several documents keyed by Path, where build returns a single one.
     */
    fun buildAll(tableGroup: PageTableGroup, options: HarvestOptions): Map<Path, FeaturedDocument>

    fun buildJson(tableGroup: PageTableGroup): String

    fun buildBy(pageEntity: PageEntity, builder: HtmlViewBuilder): FeaturedDocument

    /**
     * Returns nothing, unlike the other buildBy overloads, which return a FeaturedDocument.
     */
    fun buildBy(pageEntity: PageEntity, builder: EntityViewBuilder)

    fun buildBy(document: FeaturedDocument, builder: TileViewBuilder): FeaturedDocument

    fun diagnose()

    /**
     * Export the web page of [page].
     *
     * [ident] and [suffix] will only affect the file name.
     * */
    fun export(page: WebPage, ident: String = "", suffix: String = ""): Path

    /**
     * Export the web page of [doc].
     * */
    fun export(doc: FeaturedDocument, type: ExportPaths.Type, deleteIfExists: Boolean = true): Path

    /**
     * Export the web page of [doc] to [path].
     * */
    fun exportTo(doc: FeaturedDocument, path: Path, deleteIfExists: Boolean = true): Path

    // common session method overrides

    override fun loadOutPages(portalUrl: UrlAware) = super<PulsarSession>.loadOutPages(portalUrl)
    /**
     * These overrides delegate unchanged to the PulsarSession defaults, named explicitly through
     * super<PulsarSession>.
     */
    override fun loadOutPages(portalUrl: NormURL) = super<PulsarSession>.loadOutPages(portalUrl)
    override fun loadOutPages(portalUrl: String) = super<PulsarSession>.loadOutPages(portalUrl)
    override fun submit(url: UrlAware, options: LoadOptions) = super<PulsarSession>.submit(url, options)
    override fun submitAll(urls: Collection<UrlAware>, options: LoadOptions) = super<PulsarSession>.submitAll(urls, options)
}
