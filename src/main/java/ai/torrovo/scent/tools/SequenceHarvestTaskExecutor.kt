package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.scent.common.mlLabels
import ai.torrovo.scent.common.sites.amazon.AmazonAsinUrlNormalizer
import ai.torrovo.scent.ml.EncodeOptions
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Harvest a list of web pages or documents.
 * */
class SequenceHarvestTaskExecutor(
    val crawler: BasicWebHarvester = BasicWebHarvester()
) : HarvestTaskExecutor(crawler.session) {

    private val logger = getLogger(SequenceHarvestTaskExecutor::class)

    /**
     * Settable; encode deletes any file already at this path before writing, so each encode run
     * replaces the previous dataset.
     */
    var datasetPath: Path = createDatasetPath()

    init {
        // Added in init, so the normalizer is registered before check, encode or harvest load any
        // URL.
        session.context.urlNormalizer.add(AmazonAsinUrlNormalizer())
    }

    fun check(
        urls: Sequence<String>
    ) {
        val fields = (GWebPage.Field.entries.toSet() - GWebPage.Field.PAGE_MODEL).map { it.toString() }.toTypedArray()

        // The sequence is lazy, so each URL is loaded in turn, and only pages longer than 800000
        // are parsed and printed. The index counts only those pages, so the first one printed is 1
        // even if it was the fifth URL.
        urls.map { session.load(it) }.filter { it.contentLength > 800000 }
            .forEachIndexed { i, page ->
                println("${i + 1}. ${page.contentLength} | ${page.persistedContentLength} | ${page.mlLabels?.values} | ${page.url}")
                val document = session.parse(page)
                println(document.baseURI)
            }
    }

    fun encode(
        urls: Sequence<String>, args: String, annotated: Boolean = false
    ) {
        Files.deleteIfExists(datasetPath)

        val options = session.options(args)

        // With annotated true, pages whose mlLabels is null or empty are dropped, and documents
        // without a body element are skipped. Nothing runs until encodeForElements iterates the
        // sequence.
        val rootElements = urls.map { session.load(it) }
            .filter { !annotated || it.mlLabels?.isNotEmpty() == true }
            .map { session.parse(it, options) }
            .mapNotNull { it.selectFirstOrNull("body") }

        val encodeOptions = EncodeOptions(datasetPath, true)
        // The trailing lambda returns true for every element, so it filters nothing out.
        val df = session.encodeForElements(rootElements.asIterable(), encodeOptions) { true }

        // Sums points over all nodes; for example, nodes with 3 and 5 points give 8. df.size is
        // logged separately as the document count.
        val datasetSize = df.nodes.sumOf { it.points.size }
        logger.info("Dataset size: $datasetSize, total documents: ${df.size}, dataset exported:\n$datasetPath")
        logger.info("All done.")
    }

    fun kmeans(args: String) {
        logger.info("Use project scent-spark to cluster the dataset")
        logger.info("https://code.example/dev/scent-spark/blob/main/src/main/java/ai/torrovo/scent/ml/clustering/DomKMeans.java")
    }

    fun harvest(urls: Sequence<String>, args: String = "") {
        // The flags are appended after the caller's args, so "-x" becomes "-x -diagnose -vj
        // -trustSamples".
        val args2 = "$args -diagnose -vj -trustSamples"
        val options = session.options(args2)

        val documents = urls.map { session.load(it) }
            .map { session.parse(it, options) }
        val runtimeMxBean = ManagementFactory.getRuntimeMXBean()
        logger.info("{}", runtimeMxBean.inputArguments)
        // Documents are still a lazy sequence, so loading and parsing happen only as the crawler
        // consumes it.
        crawler.harvest(documents, options)
    }
}
