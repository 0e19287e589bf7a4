package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.FrequencyManager
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.math.geometric.getStr
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.scent.dom.nodes.node.ext.path
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.fillSymmetricalMatrix
import ai.torrovo.scent.ml.unsupervised.Cluster
import ai.torrovo.scent.ml.unsupervised.Measurable
import java.time.LocalDateTime
import org.apache.commons.math3.linear.Array2DRowRealMatrix
import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance
import org.apache.commons.math3.stat.descriptive.SummaryStatistics

/**
 * Diagnoses one cluster: diagnose() measures pairwise distances among at most suggestSampleSize
 * leading points and counts how often each path, rectangle and text value occurs, and show() then
 * writes these results as a text report.
 */
open class ClusterDiagnosor(
        val cluster: Cluster<NodePoint>,
        val suggestSampleSize: Int = 40,
        override val measure: DistanceMeasure = EuclideanDistance()
) : Measurable {
    private val logger = getLogger(this)

    val points = cluster.points
    /**
     * Caps the sample at the cluster size, e.g. 100 points give 40 and 12 points give 12.
     */
    val sampleSize = minOf(suggestSampleSize, points.size)
    val samplePoints = points.take(sampleSize)
    val size = points.size

    val pairwiseIntraPointsDistances = Array2DRowRealMatrix(sampleSize, sampleSize)
    val intraPointsDistancesSummary = SummaryStatistics()
    /**
     * Reads the largest recorded distance, so it is NaN until diagnose() has added values.
     */
    val diameter get() = intraPointsDistancesSummary.max

    val frequencies = FrequencyManager<String>()

    /**
     * Must run before show(); a second call adds the same distances to the summary again.
     */
    open fun diagnose() {
        fillSymmetricalMatrix(samplePoints, pairwiseIntraPointsDistances, this::distance)
        // All sampleSize² cells are added, so each pair is counted from both of its rows.
        for (i in 0 until sampleSize) {
            pairwiseIntraPointsDistances.getRow(i).forEach {
                intraPointsDistancesSummary.addValue(it)
            }
        }

        // These counts use every cluster point, not just the sample.
        val paths = Frequency<String>("paths").also { fq ->
            cluster.points.forEach { fq.add(it.node.path.selector3) }
        }

        val shapes = Frequency<String>("shapes").also { fq ->
            cluster.points.forEach { fq.add(getStr(it.node.rectangle)) }
        }

        val texts = Frequency<String>("texts").also { fq ->
            cluster.points.forEach { fq.add(it.node.cleanText) }
        }

        frequencies.putAll(mapOf("" +
                "paths" to paths,
                "shapes" to shapes,
                "texts" to texts))
    }

    /**
     * Output goes only into sb, so callers pass their own builder to read the report.
     */
    open fun show(n: Int = 20, sb: StringBuilder = StringBuilder()) {
        sb.append("Intra-cluster distances")
                .appendLine()
                .appendLine(LocalDateTime.now())
                .appendLine()
                .appendLine(intraPointsDistancesSummary)

        // Limits the printed matrix, e.g. n = 20 with a sample of 12 prints 12 rows.
        val n2 = minOf(n, sampleSize)
        sb.append("Distance matrix for $n2/${points.size} points: ")
                .appendLine()
        val header1 = (0 .. n2 - 1).joinToString("") { String.format("%10d", it) }
        sb.appendLine(" ".repeat(10) + header1)

        val pointsToShow = samplePoints.take(n2)
        pointsToShow.forEachIndexed { i, p1 ->
            sb.append(String.format("%10d", i))
            pointsToShow.forEachIndexed { j, p2 ->
                if (i < j) {
                    sb.append(String.format("%10.4f", distance(p1, p2)))
                } else {
                    sb.append(String.format("%10s", "-"))
                }
            }
            sb.appendLine()
        }

        sb.appendLine()
        sb.appendLine("diameter: $diameter, distortion: ${cluster.distortion}")

        sb.appendLine()
        sb.appendLine("Term frequencies: ")
        frequencies.forEach { name, frequency ->
            val s = frequency.entrySet().joinToString("\n") {
                // The ratio divides by the full cluster size, e.g. a selector seen 6 times among
                // 40 points prints 6/0.15.
                String.format("$name:\t%d/%.2f\t%s", it.count, it.count * 1.0 / size, it.element)
            }

            sb.appendLine(s)
        }
    }
}
