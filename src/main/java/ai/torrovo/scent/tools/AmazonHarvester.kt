/*
 * Crawls portal pages, collects the item links found on them, crawls those items and encodes the
 * filtered nodes into a CSV dataset. Construction fixes the dataset path from projectName and
 * registers an ASIN URL normalizer on the session. encodeAll then loads the portals, normalizes
 * and deduplicates the item links, submits them and waits. After that it reloads each item,
 * encodes the chosen elements, exports them, and writes an info file beside the dataset.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.skeleton.crawl.filter.AbstractScopedUrlNormalizer
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.common.sites.amazon.AmazonAsinUrlNormalizer
import ai.torrovo.scent.common.sites.amazon.AmazonUrls
import ai.torrovo.scent.ml.EncodeOptions
import java.nio.file.Files
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.io.path.nameWithoutExtension
import org.jsoup.nodes.Node

class AmazonHarvester(
    val portalUrls: List<String>,
    val args: String = "-tl 100 -ol a[href*=/dp/]",
    val restrictCss: String = "body",
    val projectName: String = "p" + Instant.now().epochSecond
) {
    private val crawler = SimpleCrawler()
    private val session = crawler.session
    private val datasetPath = AppPaths.getProcTmp("ml/dataset")
        .resolve("amazon.com/dataset-$projectName.csv")

    private val encodeOptions = EncodeOptions(datasetPath)
    var projectInfo = """
        buildTime: ${OffsetDateTime.now()} 
        args: $args 
        restrictCss: $restrictCss
""".trimIndent()

    class ItemUrlNormalizer: AbstractScopedUrlNormalizer() {
        override fun isRelevant(url: String, scope: String): Boolean {
            return AmazonUrls.isItemPage(url)
        }

        override fun normalize(url: String, scope: String): String? {
            return AmazonUrls.normalizeAsinUrl(url)
        }

        // Changes the link in place: href gets the old url and url gets the normalized form. Links
        // that don't normalize return null and are dropped by mapNotNull.
        fun normalize(link: Hyperlink, scope: String = ""): Hyperlink? {
            val url = AmazonUrls.normalizeAsinUrl(link.url) ?: return null
            link.href = link.url
            link.url = url
            return link
        }
    }

    init {
        Files.createDirectories(datasetPath.parent)
        session.context.urlNormalizer.add(AmazonAsinUrlNormalizer())
    }

    fun encodeAll(nodeFilter: (Node) -> Boolean) {
        val options = session.options(args)
        val itemOptions = options.createItemOptions()
        val documents = session.loadDocuments(portalUrls, options)

        val itemNormalizer = ItemUrlNormalizer()
        val itemUrls = documents
            .flatMap { it.selectHyperlinks(options.outLinkSelector) }
            .mapNotNull { itemNormalizer.normalize(it) }
            .toHashSet()
            .map { it.url }
        session.submitAll(itemUrls, itemOptions)
        // Blocks until the session context's queued work is done, so the submitted items have been
        // fetched before they are loaded one by one below.
        session.context.await()

        val elements = itemUrls.map { session.loadDocument(it) }
            .mapNotNull { it.selectFirstOrNull(restrictCss) }

        val df = session.encodeForElements(elements, encodeOptions) { nodeFilter(it) }
        println("Total ${df.nodes.sumOf { it.points.size }} records in ${df.size} documents are encoded.")

        df.export()

        // The info file and the copy are written only when export has left a file at datasetPath.
        if (Files.exists(datasetPath)) {
            // For example, dataset-p1.csv gets dataset-p1.info.txt in the same directory.
            val projectInfoPath = datasetPath.resolveSibling(datasetPath.nameWithoutExtension + ".info.txt")
            Files.writeString(projectInfoPath, projectInfo)

            // copy the dataset to the learn/unsupervised dir
            MLPaths.copyToLearnUnsupervised(datasetPath)
        } else {
            println("Dataset is not saved to ${datasetPath}")
        }
    }
}
