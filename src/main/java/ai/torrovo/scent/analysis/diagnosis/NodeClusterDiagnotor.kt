/*
 * Extends the base cluster diagnosis with each point's distance to the cluster centroid, plus
 * summary statistics over those distances.
 */
package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.scent.ml.unsupervised.HasCentroid
import ai.torrovo.scent.ml.unsupervised.NodeCluster

import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance
import org.apache.commons.math3.stat.descriptive.SummaryStatistics

class NodeClusterDiagnotor(
        cluster: NodeCluster,
        sampleSize: Int = 40,
        measure: DistanceMeasure = EuclideanDistance()
): ClusterDiagnosor(cluster, sampleSize, measure), HasCentroid {
    private val logger = getLogger(this)
    /**
     * Computed from the cluster on first access rather than at construction.
     */
    val centroid by usfLazy { centroidOf(cluster) }
    val centroidDistances = DoubleArray(size)
    val centroidDistancesSummary = SummaryStatistics()

    override fun diagnose() {
        super.diagnose()

        // Slot i holds the distance of point i; the array was sized from size at construction.
        points.forEachIndexed { i, point ->
            centroidDistances[i] = distance(point, centroid)
        }

        // The summary is never cleared, so each further diagnose call adds every distance again.
        centroidDistances.forEach { centroidDistancesSummary.addValue(it) }
    }
}
