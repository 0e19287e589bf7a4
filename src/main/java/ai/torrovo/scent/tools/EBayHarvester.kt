/*
 * Crawls product pages, then turns selected page components into a dataset of feature records for
 * one predict-type encode project created per instance. A session from SimpleCrawler does the
 * loading: loadOutPages submits normalized product URLs and waits, and encodeAll encodes the nodes
 * inside component elements and exports them. The two dataset methods then read that project's
 * dataset back, keep label, prediction, geometry, text and url columns, and write CSV chunks or an
 * HTML table into the harvest project's prediction directory. Both empty that directory first.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.encoding.EncodeProject
import ai.torrovo.scent.ml.harvest.HarvestProject
import java.nio.file.Files
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.io.path.nameWithoutExtension
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.aggregate
import org.jetbrains.kotlinx.dataframe.api.chunked
import org.jetbrains.kotlinx.dataframe.api.first
import org.jetbrains.kotlinx.dataframe.api.groupBy
import org.jetbrains.kotlinx.dataframe.api.into
import org.jetbrains.kotlinx.dataframe.api.print
import org.jetbrains.kotlinx.dataframe.api.rename
import org.jetbrains.kotlinx.dataframe.api.select
import org.jetbrains.kotlinx.dataframe.api.split
import org.jetbrains.kotlinx.dataframe.io.DataFrameHtmlData
import org.jetbrains.kotlinx.dataframe.io.read
import org.jetbrains.kotlinx.dataframe.io.toHTML
import org.jetbrains.kotlinx.dataframe.io.writeCSV
import org.jsoup.nodes.Node

/**
 * args is parsed by session.options in each loading method; projectInfo, when not blank, replaces
 * the generated info text.
 */
class EBayHarvester(
    val args: String, val projectInfo: String = ""
) {
    private val crawler = SimpleCrawler()
    private val session = crawler.session
    /**
     * Created once per instance; every later step reads and writes through this project and its
     * id.
     */
    private val project = EncodeProject.newProject(EncodeProject.Type.PREDICT)
    private val datasetPath = project.datasetPath
    private val encodeOptions = EncodeOptions(datasetPath)

    init {
        // Only the parent directory is created here; encodeAll checks afterwards whether export
        // actually wrote the dataset file.
        Files.createDirectories(datasetPath.parent)
        session.context.urlNormalizer.add(EBayProductUrlNormalizer())
    }

    fun collectListPageLinks(): List<Hyperlink> {
        // The setting scent.tools.listPageUrl points it at another list page.
        val document = session.loadDocument(System.getProperty("scent.tools.listPageUrl") ?: "https://www.ebay.com/b/Apple/bn_21819543")
        // The href~=/b/ selector keeps anchors whose href matches the /b/ pattern.
        return document.selectHyperlinks("a[href~=/b/]")
    }

    fun loadOutPages(portalUrls: List<String>): List<String> {
        val options = session.options(args)
        val itemOptions = options.createItemOptions()
        val documents = session.loadDocuments(portalUrls, options)

        val urlNormalizer = EBayProductUrlNormalizer()
        // Which anchors count as out-links comes from the outLinkSelector parsed from args.
        val links = documents.flatMap { it.selectHyperlinks(options.outLinkSelector) }
        // Links that normalize to null are dropped, and the HashSet removes duplicates by
        // Hyperlink equality, so the returned order is not the page order.
        val urls = links.mapNotNullTo(HashSet()) {
            urlNormalizer.normalize(it)
        }.map { it.url }

        session.submitAll(urls, itemOptions)
        // Called right after submitting, so this method returns only after the context's await
        // ends.
        session.context.await()

        return urls
    }

    /**
     * Load all pages, select the component elements with dom selectors,
     * and encode the features of the nodes accepted by [nodeFilter].
     * */
    fun encodeAll(urls: List<String>, nodeFilter: (Node) -> Boolean) {
        val options = session.options(args)
        val itemOptions = options.createItemOptions()
        val componentSelectors = itemOptions.componentSelectors
        // Without selectors there would be no root elements to encode.
        if (componentSelectors.isEmpty()) {
            throw IllegalArgumentException("Component selectors cannot be empty!")
        }

        val documents = urls.map { session.loadDocument(it) }
        // joinToString uses ", " so the selectors form one CSS selector group; for example [".a",
        // ".b"] becomes ".a, .b".
        val rootElements = documents.flatMap { it.select(componentSelectors.joinToString()) }
        // Each node inside the selected roots is encoded only if nodeFilter returns true for it.
        val df = session.encodeForElements(rootElements, encodeOptions) { nodeFilter(it) }

        println("Total ${df.recordCount} records in ${df.size} documents are encoded.")
        df.export()

        if (Files.exists(datasetPath)) {
            // For a dataset named x.csv this gives x.info.txt in the same directory.
            val datasetDirInfoPath = datasetPath.resolveSibling(datasetPath.nameWithoutExtension + ".info.txt")
            val datasetDirInfo = getOrCreateProjectInfo("dataset base directory: $datasetDirInfoPath")
            Files.writeString(datasetDirInfoPath, datasetDirInfo)

            // copy the dataset to the unsupervised learning directory
            MLPaths.copyToLearnUnsupervised(datasetPath)
        } else {
            println("Dataset is not saved to $datasetPath")
        }
    }

    private fun getOrCreateProjectInfo(more: String): String {
        return if (projectInfo.isNotBlank()) {
            // The two strings are joined with no separator.
            projectInfo + more
        } else {
            """
            buildTime: ${OffsetDateTime.now()}
            nodeFilter: it.isRegularText && it.nthScreen <= 2
            args: $args
            $more
    """.trimIndent()
        }
    }

    /**
     * Writes the trimmed dataset in chunks of 2000 rows, each under a zero-padded sequence number
     * and a random UUID.
     */
    fun createPredictionAndMinimalDataset() {
        val harvestProject = HarvestProject(project.id)
        var df = DataFrame.read(harvestProject.encodeProject.datasetPath.toFile())
        df = df.select("label", "prediction", "top-g0", "left-g0", "width-g0", "height-g0", "seq-g0", "text", "url")
        df = df.rename(
            "top-g0" to "top", "left-g0" to "left",
            "width-g0" to "width", "height-g0" to "height",
            "seq-g0" to "seq"
        )

        // Output from any earlier run is removed, so the directory holds only this run's chunks.
        FileUtils.deleteDirectory(harvestProject.predictionAndMinimalFeaturesBaseDir.toFile())
        Files.createDirectories(harvestProject.predictionAndMinimalFeaturesBaseDir)

        df.chunked(2000).values().forEachIndexed { i, it ->
            val seq = StringUtils.leftPad("$i", 5, "0")
            val randomPart = UUID.randomUUID()
            val path = harvestProject.predictionAndMinimalFeaturesBaseDir.resolve("part-$seq-$randomPart.csv")
            it.writeCSV(path.toFile())
        }
    }

    /**
     * Create a view for the prediction result
     * */
    fun createHarvestResultDatasetView() {
        var df = DataFrame.read(project.datasetPath.toFile())
        df = df.select("label", "prediction", "top-g0", "left-g0", "width-g0", "height-g0", "seq-g0", "text", "url")
        df = df.rename(
            "top-g0" to "top", "left-g0" to "left",
            "width-g0" to "width", "height-g0" to "height",
            "seq-g0" to "seq"
        )
        // Rows are grouped by url, and each group becomes one list that starts with the url and
        // continues with the texts of its rows; the resulting column is named aggregated, then
        // renamed to texts.
        df = df.groupBy("url").aggregate {
            val url = this["url"].first()
            this["text"].iterator().asSequence().toMutableList().also { list -> list.add(0, url) }
        }
            .rename("aggregated" to "texts")
            .select("texts").split {
                "texts"<List<Int>>()
            }
            .into().also {
                it.print()
            }

        val harvestProject = HarvestProject(project.id)

        // This empties the same directory that createPredictionAndMinimalDataset fills, so running
        // it afterwards removes those CSV chunks.
        FileUtils.deleteDirectory(harvestProject.predictionAndMinimalFeaturesBaseDir.toFile())
        Files.createDirectories(harvestProject.predictionAndMinimalFeaturesBaseDir)

        val path = harvestProject.predictionAndMinimalFeaturesBaseDir.resolve("harvest-result-dataset-view.html")
        val style = ResourceLoader.readString("wwwroot/template/page.table.css")
        // The table CSS from the resource is appended to the generated HTML.
        val data = df.toHTML() + DataFrameHtmlData(style)
        data.writeHTML(path.toFile())
    }
}
