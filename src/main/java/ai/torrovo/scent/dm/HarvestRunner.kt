package ai.torrovo.scent.dm

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.crawl.common.FetchEntry
import ai.torrovo.scent.analysis.AutoMiner
import ai.torrovo.scent.analysis.AutoMiningTask
import ai.torrovo.scent.analysis.DocumentLoader
import ai.torrovo.scent.analysis.HarvestTaskTracker
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.skeleton.ScentSession
import java.util.SortedSet

/**
 * Runs harvest (auto-mining) tasks for a session: load the portal page, arrange its out links into anchor groups,
 * load the item pages of the best group, mine their repeated regions into page tables.
 * */
class HarvestRunner(val session: ScentSession) {
    private val logger = getLogger(HarvestRunner::class)

    private val autoMiner: AutoMiner get() = session.context.getBean(AutoMiner::class)

    val activeHarvestTracker: HarvestTaskTracker get() = autoMiner.activeHarvestTracker

    private val documentLoader = object : DocumentLoader() {
        override suspend fun loadAll(portalUrl: HNormUrl, itemUrls: Iterable<String>, itemOptions: HarvestOptions): Sequence<FeaturedDocument> {
            return itemUrls.mapNotNull { url ->
                runCatching { session.loadDocumentDeferred(url, itemOptions) }
                    .onFailure { logger.warn("Failed to load item page {} | {}", url, it.message) }
                    .getOrNull()
                    ?.takeUnless { it == FeaturedDocument.NIL }
            }.asSequence()
        }
    }

    /**
     * Harvest the portal page at [url]: the task status tells the progress, the table group holds the result.
     * */
    suspend fun harvest(url: String, opts: HarvestOptions): HarvestResult {
        val normUrl = session.normalize(url, opts)
        return harvest(normUrl, activeHarvestTracker.computeIfAbsent(normUrl))
    }

    /**
     * Harvest the portal page at [normUrl], reporting the progress in [status].
     * */
    suspend fun harvest(normUrl: HNormUrl, status: HarvestTaskStatus): HarvestResult {
        val page = session.load(normUrl)
        val portal = session.parse(page, normUrl.hOptions)
        val anchorGroups = session.arrangeLinks(normUrl, portal)
        return harvest(normUrl, page, anchorGroups, status)
    }

    /**
     * Try the anchor groups, best first, and mine the item pages of the group that gives the most qualified documents.
     * */
    suspend fun harvest(url: HNormUrl, page: WebPage, anchorGroups: SortedSet<AnchorGroup>, status: HarvestTaskStatus): HarvestResult {
        val itemOptions = url.hOptions.createItemOptions()
        val task = autoMiner.createMiningTask(url, page, anchorGroups, itemOptions, documentLoader, status)
        if (task == null) {
            logger.warn("No mining task is created | {}", url)
            return HarvestResult(status, PageTableGroup(url))
        }

        return HarvestResult(status, mine(task, status))
    }

    suspend fun harvest(url: HNormUrl, page: WebPage, anchorGroup: AnchorGroup, opts: HarvestOptions, status: HarvestTaskStatus): PageTableGroup {
        val urls = anchorGroup.urlStrings.take(opts.topLinks)
        val itemOptions = opts.createItemOptions()
        val documents = documentLoader.loadAll(url, urls, itemOptions)
        val task = AutoMiningTask(url, page, documents, itemOptions)
        task.anchorGroup = anchorGroup
        return mine(task, status)
    }

    suspend fun harvest(url: HNormUrl, page: WebPage, urls: Iterable<String>, opts: HarvestOptions): PageTableGroup {
        val itemOptions = opts.createItemOptions()
        val documents = documentLoader.loadAll(url, urls, itemOptions)
        return harvest(url, page, documents)
    }

    /**
     * Mine the given documents, which were reached from the portal page.
     * */
    fun harvest(url: HNormUrl, page: WebPage, documents: Sequence<FeaturedDocument>): PageTableGroup {
        val status = activeHarvestTracker.computeIfAbsent(url)
        val task = AutoMiningTask(url, page, documents, url.hOptions.createItemOptions())
        return mine(task, status)
    }

    /**
     * Harvest the pages stored in the web db whose urls start with [urlBase].
     * */
    fun scanHarvest(urlBase: String, options: HarvestOptions, start: Int, limit: Int): PageTableGroup {
        val normUrl = HNormUrl(urlBase, options)
        val documents = session.scan(urlBase, options, start, limit).map { session.parse(it, options) }
            .filter { it != FeaturedDocument.NIL }
        return harvest(normUrl, FetchEntry.createPageShell(normUrl), documents)
    }

    fun harvestArticle(page: WebPage): TextDocument {
        return TextDocuments.extract(session.parse(page, session.options("")))
    }

    fun harvestArticle(baseUrl: String, htmlContent: String, options: HarvestOptions): TextDocument {
        return TextDocuments.extract(Documents.parse(htmlContent, baseUrl))
    }

    suspend fun harvestArticle(url: String, options: HarvestOptions): TextDocument {
        return TextDocuments.extract(session.loadDocumentDeferred(url, options))
    }

    /**
     * Extract the articles of the out pages of the portal page at [url], the pages of its best anchor group.
     * */
    suspend fun harvestArticles(url: String, options: HarvestOptions): List<TextDocument> {
        val normUrl = session.normalize(url, options)
        val portal = session.loadDocumentDeferred(normUrl.spec, normUrl.hOptions)
        val anchorGroup = session.arrangeLinks(normUrl, portal).firstOrNull() ?: return listOf()
        val urls = anchorGroup.urlStrings.take(normUrl.hOptions.topLinks)
        return documentLoader.loadAll(normUrl, urls, normUrl.hOptions.createItemOptions()).map { TextDocuments.extract(it) }.toList()
    }

    private fun mine(task: AutoMiningTask, status: HarvestTaskStatus): PageTableGroup {
        return try {
            val tableGroup = autoMiner.mine(task)
            autoMiner.updateTask(task, status)
            status.statusCode = ResourceStatus.SC_OK
            tableGroup
        } finally {
            task.corpus?.close()
        }
    }
}
