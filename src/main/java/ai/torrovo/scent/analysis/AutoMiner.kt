/*
 * Finds groups of navigation links on a portal page, loads the pages they point to, turns those
 * pages into feature-annotated visual documents, keeps the qualified ones in a page corpus and
 * analyses that corpus into table groups. arrangeLinks produces the sorted anchor groups that
 * createMiningTask consumes. createMiningTask tries the groups in turn and keeps the task with the
 * most qualified documents. mine then analyses that task's corpus, and updateTask copies the
 * counts and table details into a HarvestTaskStatus. The task's corpus and miningResult are the
 * shared state: createVisualDocuments sets the corpus and mine sets the result, so updateTask
 * returns the status untouched unless mine ran first.
 */
package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.Strings
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.exportPaths
import ai.torrovo.pulsar.dom.select.appendSelectorIfMissing
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.scent.analysis.corpus.AnalysablePageCorpus
import ai.torrovo.scent.analysis.corpus.VisualDocument
import ai.torrovo.scent.analysis.corpus.annotateNodes
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import ai.torrovo.scent.dom.nodes.NavigateAnchor
import ai.torrovo.scent.dom.nodes.NavigateDocument
import ai.torrovo.scent.dom.nodes.node.ext.contentBytes
import ai.torrovo.scent.dom.nodes.node.ext.navigateDocument
import ai.torrovo.scent.entities.AnchorGroupInfo
import ai.torrovo.scent.entities.HarvestTableInfo
import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.entities.data
import ai.torrovo.scent.segment.NavigationLocator
import org.apache.commons.lang3.StringUtils
import java.time.Duration
import java.time.Instant
import java.util.SortedSet
import java.util.concurrent.atomic.AtomicInteger
import kotlin.comparisons.reverseOrder

/**
 * Holds the harvest tracker that arrangeLinks fills with anchor-group info, and the config handed
 * to each corpus; the secondary constructors supply a new tracker and a default config.
 */
class AutoMiner(
    val activeHarvestTracker: HarvestTaskTracker,
    private val conf: ImmutableConfig
) {
    private val logger = getLogger(AutoMiner::class)

    constructor(conf: ImmutableConfig): this(HarvestTaskTracker(), conf)
    constructor(): this(ImmutableConfig())

    val encoder = DomNodesEncoder()
    /**
     * Upper bound on how many loaded documents the debug log lists per round.
     */
    val maxNumShow = 50
    /**
     * createMiningTask stops trying further anchor groups once its best task has at least this
     * many qualified documents.
     */
    val minSamples = 10

    /**
     * Returns null for an internal URL, for an empty anchorGroups set, and when no round yields
     * any qualified document, because bestTask is only replaced by a strictly larger document
     * count above zero.
     */
    suspend fun createMiningTask(
        portalUrl: HNormUrl,
        portalPage: WebPage,
        anchorGroups: SortedSet<AnchorGroup>,
        itemOptions: HarvestOptions,
        documentLoader: DocumentLoader,
        taskStatus: HarvestTaskStatus
    ): AutoMiningTask? {
        if (URLUtils.isInternal(portalUrl.spec)) {
            logger.warn("Unexpected internal portal url")
            return null
        }

        val tick = Instant.now()
        val portalOptions = portalUrl.hOptions
        var documents = listOf<VisualDocument>()
        // With the post-increment check below, round goes 0→1→2→3, so at most three groups are
        // loaded: the fourth check sees 3 >= 3 and stops.
        val rounds = 3
        var round = 0
        var bestTask: AutoMiningTask? = null
        var bestNumDocuments = 0
        var elapsedTime = Duration.ZERO
        val largeTimeout = Duration.ofMinutes(2)

        val groupIt = anchorGroups.iterator()
        var anchorGroup: AnchorGroup? = null
        var urls = mutableSetOf<String>()
        var featuredDocuments: Sequence<FeaturedDocument>? = null

        // Each pass first evaluates the documents loaded in the previous pass and then decides
        // whether to load the next group, so the last group loaded is always evaluated before the
        // loop exits.
        while (true) {
            // Null on the first pass and again after each evaluation, so each loaded group is
            // analysed exactly once.
            if (featuredDocuments != null) {
                val task = AutoMiningTask(portalUrl, portalPage, featuredDocuments, itemOptions)
                task.anchorGroup = anchorGroup!!
                documents = createVisualDocuments(task)
                if (documents.size > bestNumDocuments) {
                    bestNumDocuments = documents.size
                    bestTask = task
                }

                // Time is measured only after a round is evaluated; the two-minute limit prevents
                // further rounds but cannot cut a slow round short.
                elapsedTime = DateTimes.elapsedTime(tick)
                if (logger.isInfoEnabled) {
                    logAnchorAnalysisRound(round, urls, anchorGroup!!, featuredDocuments.toList())
                }
                featuredDocuments = null
            }

            // The order matters: when no group is left, short-circuiting skips the increment; any
            // one condition ends the search.
            val terminate = !groupIt.hasNext() || round++ >= rounds
                    || bestNumDocuments >= minSamples || elapsedTime >= largeTimeout
            if (terminate) {
                break
            }

            // round is already incremented here, so a value above 1 means an earlier group fell
            // short, and documents still holds that group's qualified documents.
            if (round > 1) {
                logger.warn("In round #{} found {} samples but at least {} are required, trying the next group",
                    round, documents.size, minSamples)
            }

            anchorGroup = groupIt.next()
            // A fresh set per group, so URLs from an earlier group are never reloaded with the
            // next one.
            urls = mutableSetOf()

            // Anchors recorded on the page for this group are added before the top links; the set
            // drops URLs that appear in both.
            if (portalOptions.loadAnchorGroup) {
                loadAnchorGroupTo(portalPage, anchorGroup!!, urls, portalOptions)
            }

            // using only top links
            anchorGroup!!.urlStrings.asSequence().take(portalOptions.topLinks).toCollection(urls)

            featuredDocuments = documentLoader.loadAll(portalUrl, urls, itemOptions)
        }

        if (elapsedTime >= largeTimeout) {
            logger.warn("Harvest task takes long time({}) | {}", elapsedTime, portalUrl)
        }

        // update the anchor group field of the task status
        bestTask?.let { task ->
            taskStatus.anchorGroup = taskStatus.anchorGroups.firstOrNull { it.anchorGroupPath == task.anchorGroup.path }
        }

        return bestTask
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun arrangeLinks(url: HNormUrl, doc: FeaturedDocument): SortedSet<AnchorGroup> {
        if (URLUtils.isInternal(url.spec)) {
            logger.warn("Unexpected internal portal url")
            return sortedSetOf()
        }

        val options = url.hOptions
        val status = activeHarvestTracker.computeIfAbsent(url)
        // only link(a) is accepted?
        if (options.outLinkSelector.isNotBlank()) {
            // Appends the anchor selector so that only link elements are collected by the
            // selector.
            val restrictCss = options.outLinkSelector.appendSelectorIfMissing("a")
            val anchors = doc.select(restrictCss).map { NavigateAnchor(it, ignoreQuery = options.ignoreUrlQuery) }
            return sortedSetOf(AnchorGroup(options.outLinkSelector, anchors))
        }

        val locator = NavigationLocator(options)
        locator.locate(doc)

        val anchorGroups = locator.anchorGroups.values.toSortedSet(reverseOrder())
        anchorGroups.forEach {
            val anchorGroup = AnchorGroupInfo(url.configuredUrl, options.outLinkSelector, it.path, it.size)
            status.anchorGroups.add(anchorGroup)
        }

        if (anchorGroups.isNotEmpty()) {
            logger.info("Find {} anchor groups in page {} | {}",
                anchorGroups.size, doc.location, doc.document.exportPaths.portal.toUri())
        } else {
            logger.warn("\n!!! No navigate url is found in document {} | {} !!!\n",
                doc.location, doc.document.exportPaths.portal.toUri())
        }

        return anchorGroups
    }

    /**
     * The same grouping as the single-page overload, but over several pages and without writing to
     * the tracker; the first page serves only for log output.
     */
    fun arrangeLinks(docs: List<FeaturedDocument>, options: HarvestOptions): SortedSet<AnchorGroup> {
        if (docs.isEmpty()) {
            return sortedSetOf()
        }

        // only link(a) is accepted?
        if (options.outLinkSelector.isNotBlank()) {
            val restrictCss = options.outLinkSelector.appendSelectorIfMissing("a")
            val anchors = docs.flatMap { it.select(restrictCss) }.map { NavigateAnchor(it, ignoreQuery = options.ignoreUrlQuery) }
            return sortedSetOf(AnchorGroup(options.outLinkSelector, anchors))
        }

        val locator = NavigationLocator(options)
        locator.locate(docs)

        val anchorGroups = locator.anchorGroups.values.toSortedSet(reverseOrder())
        val doc = docs.first()
        if (anchorGroups.isNotEmpty()) {
            logger.info("Find {} anchor groups in {} pages, portal {} | {}",
                anchorGroups.size, docs.size, doc.location, doc.document.exportPaths.portal.toUri())
        } else {
            logger.warn("\n!!! No navigate url is found in {} pages, portal {} | {} !!!\n",
                docs.size, doc.location, doc.document.exportPaths.portal.toUri())
        }

        return anchorGroups
    }

    /**
     * Always rebuilds the corpus and replaces task.corpus, even if one already exists.
     */
    fun arrangeDocuments(task: AutoMiningTask): List<FeaturedDocument> {
        return createVisualDocuments(task).map { it.featuredDocument }
    }

    /**
     * Keys samples by normalized URI, falling back to base URI, so a later document with the same
     * key replaces an earlier one; LinkedHashMap keeps load order. The corpus then computes global
     * features, picks the qualified documents and is stored on the task as a side effect.
     */
    private fun createVisualDocuments(task: AutoMiningTask): List<VisualDocument> {
        // create informative document
        logger.info("Creating visual documents")

        val n = AtomicInteger()
        val samples = LinkedHashMap<String, VisualDocument>(1000)
        task.documents.forEach {
            val normURL = it.normalizedURI ?: it.baseURI
            samples[normURL] = createVisualDocument(it, task.itemOptions, n)
        }

        logger.info("Total {} visual documents are created", samples.size)

        // auto select qualified documents based on the global features
        val corpus = AnalysablePageCorpus(task.portalUrl, samples, conf)
        corpus.calculateCorpusFeatures()

        corpus.findQualifiedDocuments()
        task.corpus = corpus

        if (logger.isDebugEnabled) {
            // annotate and save the qualified documents only in debug mode
            corpus.qualifiedDocuments
                .map { it.featuredDocument }
                .onEach { annotateNodes(it, task.itemOptions) }
                .forEach { AppFiles.saveTo(it.prettyHtml, it.document.exportPaths.annotatedView, true) }
        }

        return corpus.qualifiedDocuments
    }

    /**
     * Progress is logged on every 50th document, and a garbage collection is requested every
     * 100th; n is shared across one createVisualDocuments call.
     */
    private fun createVisualDocument(document: FeaturedDocument, options: HarvestOptions, n: AtomicInteger): VisualDocument {
        val c = n.incrementAndGet()
        if (c > 1000 && c % 1000 == 0) {
            logger.info("Creating {}-th visual document", c)
        } else if (c > 500 && c % 100 == 0) {
            logger.info("Creating {}-th visual document", c)
        } else if (c % 50 == 0) {
            logger.info("Creating {}-th visual document", c)
        }
        if (c % 100 == 0) {
            System.gc()
        }

        val normURL = document.normalizedURI ?: document.baseURI
        // Records the fallback key as a normalizedURI link in the document head when the document
        // has none.
        if (document.normalizedURI == null) {
            document.document.head().appendElement("link")
                .attr("rel", "normalizedURI")
                .attr("href", normURL)
        }
        // The partitioned NavigateDocument is attached to the DOM before the VisualDocument is
        // built from it.
        val navigateDocument = NavigateDocument(document)
        navigateDocument.partition(options)
        document.document.navigateDocument = navigateDocument
        val featuredDocument = VisualDocument(normURL, document, options)
        // Scripts and styles are stripped before calculateFeatures, so the features are computed
        // without them.
        featuredDocument.featuredDocument.removeScripts()
        featuredDocument.featuredDocument.removeStyles()
        featuredDocument.calculateFeatures()
        return featuredDocument
    }

    /**
     * Builds the corpus if createMiningTask has not, and returns PageTableGroup.EMPTY if none
     * results; the analysis result is stored on the task for updateTask and always reported to the
     * log.
     */
    fun mine(task: AutoMiningTask): PageTableGroup {
        val tick = Instant.now()
        if (task.corpus == null) {
            arrangeDocuments(task)
        }

        val corpus = task.corpus ?: return PageTableGroup.EMPTY
        // The corpus stays open: reportTableGroup and updateTask read it, the caller closes it after updateTask.
        val result = corpus.analyse()
        task.miningResult = result

        reportTableGroup(task, tick, result.pageTableGroup)

        return result.pageTableGroup
    }

    private fun reportTableGroupIfNecessary(task: AutoMiningTask, result: AutoMiningResult, tick: Instant) {
        if (task.portalUrl.hOptions.diagnose || logger.isInfoEnabled) {
            reportTableGroup(task, tick, result.pageTableGroup)
        }
    }

    /**
     * Writes into actualTask when present, else into the given status, and always returns the
     * given status; returns early if mine has not set a corpus and result. Failed pages are
     * anchors minus samples, e.g. 40 anchors and 25 samples give 15.
     */
    fun updateTask(miningTask: AutoMiningTask, task: HarvestTaskStatus): HarvestTaskStatus {
        val corpus = miningTask.corpus ?: return task
        val tableGroup = miningTask.miningResult?.pageTableGroup ?: return task
        val url = miningTask.configuredUrl

        val actualTask = task.actualTask ?: task
        actualTask.nTotalPages = miningTask.anchorGroup.size
        actualTask.nSuccessPages = miningTask.numSamples
        actualTask.nFailedPages = miningTask.anchorGroup.size - miningTask.numSamples

        actualTask.nRecoverableDocuments = corpus.qualifiedDocuments.size
        actualTask.recoverableConfidence = corpus.recoverableConfidence

        actualTask.nTables = tableGroup.size
        actualTask.nFields = tableGroup.tables.sumOf { it.numColumns }

        // Appends one HarvestTableInfo per generated table, carrying its row and column counts and
        // the clustering statistics.
        tableGroup.tables.forEach {
            val data = it.data
            val hd = HarvestTableInfo(url,
                tableName = data.name,
                nRows = it.numRows, nCols = it.numColumns,
                dataTypeStatistics = data.dataTypeStatistics, clusterTaskStatus = data.clusterTaskStatus,
                clusterGroupMetrics = data.clusterGroupMetrics
            )
            actualTask.tableInfos.add(hd)
        }

        return task
    }

    /**
     * Logs the time since tick, the natural-component count and each table's size as rows x
     * columns, e.g. "12 x 5"; it does nothing without a corpus.
     */
    private fun reportTableGroup(task: AutoMiningTask, tick: Instant, tableGroup: PageTableGroup) {
        val corpus = task.corpus ?: return

        val elapsed = Duration.between(tick, Instant.now())
        val numNature = corpus.naturalComponents.size

        logger.info("Total $elapsed to analyze ${task.numSamples} documents, " +
                "found $numNature natural components, " +
                "generated ${tableGroup.size} tables")

        if (tableGroup.isNotEmpty) {
            logger.info("Table dimensions (row x col): " +
                    tableGroup.tables.joinToString(", ") { "${it.numRows} x ${it.numColumns}" })
        } else {
            logger.warn("!!! No table generated !!!")
        }
    }

    private fun logAnchorAnalysisRound(round: Int, urls: Set<String>, anchorGroup: AnchorGroup, documents: List<FeaturedDocument>) {
        // With 120 documents and maxNumShow 50, the debug listing shows the first 50.
        val numShow = maxNumShow.coerceAtMost(documents.size)
        val s = "Round #$round find ${documents.size}/${urls.size}/${anchorGroup.size} documents/urls/anchors " +
                "in group #${anchorGroup.id}[${anchorGroup.path}] with score <${anchorGroup.score}>"

        if (logger.isDebugEnabled) {
            val sb = StringBuilder(s).append(":\n")
            documents.take(numShow).mapIndexed { i, doc -> String.format(
                "%d.\t%s [%s]\t->\t %s",
                i + 1, StringUtils.abbreviateMiddle(doc.location, "...", 100), Strings.compactFormat(doc.document.contentBytes),
                doc.document.exportPaths.annotatedView.toUri()) }
                .joinTo(sb, "\n") { it }
            logger.debug(sb.toString())
        } else {
            logger.info(s)
        }
    }

    /**
     * Collects URLs whose vividLinks key starts with "gn:" plus the group id, stripping that
     * prefix, up to maxLoadedAnchors entries in the map's iteration order.
     */
    private fun loadAnchorGroupTo(page: WebPage, anchorGroup: AnchorGroup,
                                 destination: MutableSet<String>, options: HarvestOptions) {
        val ident = "gn:" + anchorGroup.id
        page.vividLinks.asSequence().mapNotNull { (k, _) -> if (k.startsWith(ident)) k.substringAfter(ident) else null }
            .take(options.maxLoadedAnchors)
            .toCollection(destination)
    }
}
