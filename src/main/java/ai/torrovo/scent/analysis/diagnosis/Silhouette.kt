/*
 * Computes the silhouette of each point in one cluster. For each point, a is its mean distance to
 * its own cluster, read from the diagnosor's pairwise distance matrix, and b is its smallest mean
 * distance to any other cluster in the task's group. compute fills a and b before the silhouettes,
 * because getSilhouette reads both arrays.
 */
package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.scent.ml.HasDistance
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.unsupervised.Cluster

import org.apache.commons.math3.linear.RealVector
import kotlin.math.max

/**
 * A silhouette diagnotor.
 */
class Silhouette(
        private val clusterDiagnosor: ClusterDiagnosor,
        private val clusterTaskDiagnotor: ClusterTaskDiagnotor
): HasDistance {

    override val measure = clusterDiagnosor.measure

    private val cluster = clusterDiagnosor.cluster
    private val clusters = clusterTaskDiagnotor.clusterGroup.clusters
    private val points = cluster.points
    private val size = cluster.points.size

    /**
     * The mean distance of each point to other points in the same cluster.
     */
    val meanIntraDistances = DoubleArray(size)

    /**
     * The smallest mean distance of each point to other points in another cluster.
     */
    val smallestMeanInterDistances = DoubleArray(size)

    /**
     * Each slot holds the index, in the group's cluster list, of the cluster that gave b, or -1
     * when no other cluster exists.
     */
    val neighbouringClusters = IntArray(size)

    val silhouettes = DoubleArray(size)

    fun compute() {
        (0 until size).forEach { meanIntraDistances[it] = getMeanIntraDistance(it) }

        points.forEachIndexed { i, point ->
            val neighbouring = getNeighbouringCluster(point)
            smallestMeanInterDistances[i] = neighbouring.value
            neighbouringClusters[i] = neighbouring.index
        }

        (0 until size).forEach { silhouettes[it] = getSilhouette(it) }
    }

    private fun getMeanIntraDistance(point: Int): Double {
        val row = clusterDiagnosor.pairwiseIntraPointsDistances.getRow(point)
        // Dividing by size-1 leaves the point itself out of the count; a one-point cluster divides
        // by 1.
        return row.sum() / max(size - 1, 1)
    }

    private fun getSilhouette(point: Int): Double {
        val a = meanIntraDistances[point]
        val b = smallestMeanInterDistances[point]
        // For example, a=2 and b=4 give 0.5, while a=4 and b=2 give -0.5; equal values, including
        // both zero, give 0.
        return if (a == b) 0.0 else (b - a) / max(a, b)
    }

    private fun getNeighbouringCluster(point: RealVector): IndexedValue<Double> {
        var neighbouringCluster = -1
        // This value stays Double.MAX_VALUE when every cluster equals this one, so b is then
        // Double.MAX_VALUE.
        var smallestMeanDistance = Double.MAX_VALUE

        clusters.forEachIndexed { index, c ->
            if (c != cluster) {
                val distance = getMeanInterDistance(point, c)
                if (distance < smallestMeanDistance) {
                    smallestMeanDistance = distance
                    neighbouringCluster = index
                }
            }
        }

        return IndexedValue(neighbouringCluster, smallestMeanDistance)
    }

    private fun getMeanInterDistance(point: RealVector, c: Cluster<NodePoint>): Double {
        require(c != cluster)
        // This is a plain mean over all points of c, recomputed for each point.
        return c.points.map { distance(point, it) }.sum() / c.points.size
    }
}
