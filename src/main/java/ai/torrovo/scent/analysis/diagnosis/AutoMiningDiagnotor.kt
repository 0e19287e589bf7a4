/*
 * Diagnoses the clusters that a node cluster runner built over a page corpus, and writes text
 * reports about them. diagnose wraps each component cluster group and each tile cluster group in a
 * ClusterTaskDiagnotor and runs them in parallel. report then writes the hyper-paths of the tile
 * groups and builds a corpus text view from the component diagnotors, so it depends on diagnose
 * having run first. A private k-means evaluation scores the tile clusters against the components
 * grouped by caption.
 */
package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.pulsar.dom.nodes.node.ext.caption
import ai.torrovo.pulsar.dom.nodes.node.ext.namedRect
import ai.torrovo.scent.analysis.AutoMiningResult
import ai.torrovo.scent.analysis.corpus.AnalysablePageCorpus
import ai.torrovo.scent.analysis.corpus.CorpusTextView
import ai.torrovo.scent.ml.semisupervised.NodeClusterRunner
import ai.torrovo.scent.ml.unsupervised.IRMetric

import java.nio.file.Files
import java.nio.file.Path

import org.apache.commons.lang3.StringUtils
import org.jsoup.nodes.Element

class AutoMiningDiagnotor(
    private val corpus: AnalysablePageCorpus,
    private val clusterer: NodeClusterRunner,
    private val miningResult: AutoMiningResult
) {
    private val logger = getLogger(AutoMiningDiagnotor::class)
    private val documents = corpus.qualifiedDocuments
    /**
     * The getter resolves the path again on each access, so it follows the corpus report
     * directory.
     */
    private val reportDirectory: Path get() = corpus.reportDirectory.resolve("diagnosis")

    /**
     * CSS selectors of the expected components
     * */
    val expectedComponents: MutableList<String> = mutableListOf()

    /**
     * CorpusTextView reads this list in report; before diagnose it is still empty.
     */
    private var componentDiagnotors: MutableList<ClusterTaskDiagnotor> = mutableListOf()
    private val diagnotors: MutableList<ClusterTaskDiagnotor> = mutableListOf()

    fun evaluate() {
    }

    fun diagnose() {
        // With no qualified documents, both diagnotor lists stay empty.
        if (corpus.qualifiedDocuments.isEmpty()) {
            return
        }

        logger.info("Diagnose components ...")
        // mapTo appends, so a second diagnose call adds duplicate diagnotors.
        clusterer.componentClusterGroups.mapTo(componentDiagnotors) { ClusterTaskDiagnotor(miningResult, it) }
        // The forEach returns only after every diagnotor has finished.
        componentDiagnotors.parallelStream().forEach { it.diagnose() }

        logger.info("Diagnose tiles ...")
        diagnotors.addAll(clusterer.tileClusterGroups.map { ClusterTaskDiagnotor(miningResult, it) })
        diagnotors.parallelStream().forEach { it.diagnose() }
    }

    fun report() {
        try {
            // The diagnosis directory must exist before hyper-paths.txt is written into it.
            Files.createDirectories(reportDirectory)

            reportHyperPaths()
            CorpusTextView(corpus, componentDiagnotors).build()

            logger.info("Corpus analysis results are saved in {}", corpus.reportDirectory)
        } catch (e: Exception) {
            // Any failure, including an I/O error, is logged as a warning and not rethrown.
            logger.warn(e.stringify("Failed to report - "))
        }
    }

    private fun estimateSegmentation() {
        documents.forEach {
            expectedComponents.forEach { selector ->
                it.featuredDocument.selectFirstOrNull(selector)?.attr("a-man-label", "component")
            }
        }
    }

    private fun reportHyperPaths() {
        val sb = StringBuilder()
        clusterer.tileClusterGroups.asSequence().filter { it.components.isNotEmpty() }.forEach {
            // A group without a sample component is skipped, including all its clusters.
            val component = it.sampleComponent ?: return@forEach
            appendComponentReportTo(component, sb)

            it.clusters.forEach {
                sb.appendLine(it.hyperPath.format())
            }
        }

        val path = reportDirectory.resolve("hyper-paths.txt")
        Files.writeString(path, sb.toString())
    }

    private fun appendComponentReportTo(component: Element, sb: StringBuilder) {
        // The text is kept to at most 1000 characters, with its middle replaced by "...".
        val text = StringUtils.abbreviateMiddle(component.text(), "...", 1000)
        sb.appendLine("\n-------------------")
        sb.appendLine(component.baseUri())
        sb.appendLine(component.namedRect)
        sb.appendLine(">>>")
        sb.appendLine(text)
        sb.appendLine("<<<")
        sb.appendLine(component.cssSelector())
        sb.appendLine()
    }

    /**
     * Compares the dominant caption of each tile cluster with the components grouped by caption.
     * */
    private fun evaluateKMeans(): IRMetric {
        val components = documents.flatMap { it.components }.map { it.element }
        // Counts documents by their number of components; for example, two pages with 3 components
        // each give 3 → 2.
        val frequency = Frequency<Int>().also { frequency -> documents.forEach { frequency.add(it.components.size) } }
        logger.info("VisualComponent size frequency: \n$frequency")

        val clusters = clusterer.tileClusterGroups.flatMap { it.clusters }
        val expectedClusters = components.groupBy { it.caption }
        // The total of relevant items is every component across all documents.
        val metrics = IRMetric(components.size)

        clusters.forEach { cluster ->
            cluster.points.groupBy { it.node.caption }.maxByOrNull { it.value.size }?.let { (caption, points) ->
                metrics.retrieved += points.size
                // Only the largest caption group of each cluster counts. For a cluster captioned
                // A, A, B, retrieved grows by 2, and hit grows by the number of those A points
                // whose node appears among the components captioned A.
                expectedClusters[caption]?.let { expects ->
                    metrics.hit += points.count { expects.contains(it.node) }
                }
            }
        }

        logger.info("Cluster evaluation: $metrics")

        return metrics
    }
}
