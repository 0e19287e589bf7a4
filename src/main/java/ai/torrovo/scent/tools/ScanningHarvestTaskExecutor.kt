/*
 * Scans stored pages under a URL prefix in the web database and turns them into training material.
 * It can list and copy pages, clear their labels, encode page elements into a dataset file, or
 * harvest DOM features in batches. The executor wraps a BasicWebHarvester and shares its session,
 * registering one more URL normalizer with the session context on construction. Every scan is
 * limited by start and limit, and the scans in check, encode and loadDocuments keep only pages
 * over 800,000 bytes. harvest reuses exported HTML files for the domain when there are more than
 * 40, and otherwise scans the database and exports again.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.skeleton.crawl.common.InternalURLUtil
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.common.clearMLLabels
import ai.torrovo.scent.common.mlLabels
import ai.torrovo.scent.common.sites.amazon.AmazonAsinUrlNormalizer
import ai.torrovo.scent.common.sites.amazon.AmazonUrls
import ai.torrovo.scent.context.support.AbstractScentContext
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.MLProject
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import org.jsoup.nodes.Node
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.core.util.StatusPrinter2
import org.slf4j.LoggerFactory

/**
 * Harvests the first 400 stored pages under the item URL prefix. Logback's internal status is
 * printed first, so problems in the logging setup show before the run.
 */
fun main() {
    val start = 0
    val limit = 400
    // The setting scent.tools.urlBase points the scan at other item pages.
    val urlBase = System.getProperty("scent.tools.urlBase") ?: "https://www.amazon.com/dp/"

    // Print logback's internal status
    val loggerFactory = LoggerFactory.getILoggerFactory()
    // The cast assumes logback is the SLF4J binding; with any other binding it throws
    // ClassCastException.
    val loggerContext = loggerFactory as LoggerContext
    val printer = StatusPrinter2()
    printer.print(loggerContext)

    ScanningHarvestTaskExecutor(urlBase, start, limit).harvest()
}

/**
 * The constructor values fix the prefix and the scan window for every operation, and the crawler's
 * session is passed to HarvestTaskExecutor, so both use one session.
 */
class ScanningHarvestTaskExecutor(
    val urlBase: String = "https://www.amazon.com/dp/",
    val start: Int = 0,
    val limit: Int = 6000,
    val crawler: BasicWebHarvester = BasicWebHarvester()
) : HarvestTaskExecutor(crawler.session) {

    private val logger = getLogger(this)
    /**
     * The cast gives access to webDb; a session context of another type throws ClassCastException
     * at construction.
     */
    private val context = session.context as AbstractScentContext

    /**
     * domain is a getter over the urlBase constructor property, so it can be read here although it
     * is declared below. The file name uses the text of domain before its first dot, or "unknown"
     * when no domain is found.
     */
    var datasetPath: Path = createDatasetPath(start, limit, domain.substringBefore("."))

    init {
        // maybe we should inject all urlNormalizers
        session.context.urlNormalizer.add(AmazonAsinUrlNormalizer())
    }

    val origin get() = URLUtils.getOrigin(urlBase)

    val domain get() = InternalURLUtil.getDomainName(urlBase) ?: "unknown"

    fun check() {
        // Every stored field except PAGE_MODEL is fetched.
        val fields = GWebPage.Field.values().toSet().minus(GWebPage.Field.PAGE_MODEL).map { it.toString() }.toTypedArray()
        val res = context.webDb.scan(urlBase, fields)

        // A urlBase without a top private domain throws before any page is read.
        val domain = URLUtils.getTopPrivateDomainOrNull(urlBase) ?: throw IllegalArgumentException("Invalid urlBase: $urlBase")

        // The filters run before drop and take, so start and limit count matching large pages
        // rather than raw scan rows.
        res.asSequence()
            .filter { it.url.contains(domain) }
            .filter { it.contentLength > 800_000 }
            .drop(start).take(limit)
            .forEachIndexed { i, page ->
                val document = session.parse(page)

                // Save asin page as well
                if (!page.url.startsWith(urlBase)) {
                    val url = page.url
                    val newUrl = AmazonUrls.normalizeAsinUrl(url) ?: return@forEachIndexed
                    val cp = GoraWebPage.newWebPage(newUrl, page.conf, url)
                    cp.unsafeCloneGPage(page)
                    context.webDb.put(cp)
                }

                println("${i + 1}. ${page.contentLength} | ${page.persistedContentLength} | ${page.mlLabels?.values} | ${page.url}")
                println(document.baseURI)
            }
    }

    /**
     * Removes the ML labels from each page in the window and persists it. No domain or size filter
     * applies, so start and limit count every scanned page.
     */
    fun clearAnnotations() {
        val res = context.webDb.scan(urlBase)
        res.asSequence()
            .drop(start).take(limit)
            .forEach {
                page -> page.clearMLLabels()
                session.persist(page)
            }
    }

    fun encode(args: String, restrictCss: String = "body", annotated: Boolean = false,
               nodeFilter: (node: Node) -> Boolean = { true }) {
        // An earlier dataset file is removed first, so the existence check after encoding shows
        // whether this run saved one.
        Files.deleteIfExists(datasetPath)

        // A urlBase without a domain name fails with IllegalArgumentException before any scan.
        val domain = InternalURLUtil.getDomainName(urlBase) ?: throw IllegalArgumentException("Invalid urlBase: $urlBase")
        val options = session.options(args)

        val fields = listOf(
            GWebPage.Field.CONTENT, GWebPage.Field.CONTENT_LENGTH, GWebPage.Field.PERSISTED_CONTENT_LENGTH, GWebPage.Field.PROTOCOL_STATUS
        ).map { it.toString() }

        // Keeps only pages under the prefix whose URL has at most 200 characters and which have
        // over 800,000 persisted bytes; when annotated is true, pages without labels are dropped
        // too.
        session.scan(urlBase, options, start, limit, start, limit, fields)
            .filter { it.url.startsWith(urlBase) }
            .filter { it.url.length <= 200 }
            .filter { it.persistedContentLength > 800_000 }
            .filter { !annotated || !it.mlLabels.isNullOrEmpty() }
            .map { session.parse(it, options) }
            .mapNotNull { it.selectFirstOrNull(restrictCss) }
            .let { session.encodeForElements(
                it.asIterable(),
                EncodeOptions(datasetPath, true),
                nodeFilter
            ) }
            .also {
                // Only a saved dataset is copied on for unsupervised learning; otherwise a message
                // is printed.
                if (datasetPath.exists()) {
                    MLPaths.copyToLearnUnsupervised(datasetPath)
                } else {
                    println("Dataset is not saved to ${datasetPath}")
                }
                logger.info("Dataset size: ${it.recordCount}, total documents: ${it.size}, dataset exported:\n$datasetPath")
            }

        logger.info("All done.")
    }

    /**
     * Does no clustering itself and only logs a pointer to a separate project.
     */
    fun kmeans(args: String) {
        logger.info("Use project scent-spark to cluster the dataset")
        logger.info("https://github.com/example-org/scent-spark/blob/main/src/main/java/ai/torrovo/scent/ml/clustering/DomKMeans.java")
    }

    /**
     * Harvest DOM features
     * */
    fun harvest(args: String = "") {
        // Each call gets a new project id, which is appended after the caller's args together with
        // the fixed flags.
        val projectId = MLProject.newProjectId()
        val argString = "$args -projectId $projectId -diagnose -vj -trustSamples"
        val options = session.options(argString)
        val docs = loadDocuments(options)

        val inputArguments = ManagementFactory.getRuntimeMXBean().inputArguments
        logger.info("{}", inputArguments)

        // Documents go to the crawler in batches of 200, and no exception is caught here, so one
        // failing batch stops the ones after it.
        docs.chunked(200).forEach { chunk -> crawler.harvest(chunk.asSequence(), options) }
    }

    private fun loadDocuments(options: HarvestOptions): Sequence<FeaturedDocument> {
        // Exported files are looked up in a folder named after the domain under DOC_EXPORT_DIR.
        val htmlBase = AppPaths.DOC_EXPORT_DIR.resolve(domain)

        // number of already exported html files
        val count = if (Files.notExists(htmlBase)) 0L else Files.list(htmlBase).use { s -> s.filter { it.fileName.toString().endsWith("htm") }.count() }

        // With 41 files the exports are parsed from disk, and with 40 the database is scanned
        // again. In both branches each document's base URI becomes its normalized URI when one is
        // present.
        val docs = if (count > 40) {
            htmlBase.listDirectoryEntries("*.htm").asSequence()
                .drop(start).take(limit)
                .map { Documents.parse(it, "UTF-8", it.toString()) }
                .onEach { it.document.setBaseUri(it.normalizedURI ?: it.baseURI) }
        }
        else {
            val fields = GWebPage.Field.values().toSet().minus(GWebPage.Field.PAGE_MODEL).map { it.toString() }
            // Pages that pass the domain, status and size filters are parsed, exported under the
            // domain name, and parsed again from the export.
            session.scan(urlBase, options, start, limit, start, limit, fields)
                .filter { it.url.contains(domain) }
                .filter { it.protocolStatus.isSuccess }
                .filter { it.contentLength > 800_000 }
                .drop(start).take(limit)
                .map { session.parse(it, true) }
                .map { session.export(it, domain) }
                .map { Documents.parse(it, "UTF-8", it.toString()) }
                .onEach { it.document.setBaseUri(it.normalizedURI ?: it.baseURI) }
        }

        return docs
    }
}
