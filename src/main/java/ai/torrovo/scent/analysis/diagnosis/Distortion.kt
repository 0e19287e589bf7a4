package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.unsupervised.CentroidCluster
import ai.torrovo.scent.ml.unsupervised.Measurable
import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance

/**
 * The distortion of a cluster is the sum of the squared distances of its points from the cluster centroid.
 *
 * Typically, the Euclidean distance metric is used.
 *
 * @param clusters the clusters to be evaluated
 * @param measure the distance measure to be used
 * */
class Distortion(
    val clusters: List<CentroidCluster<NodePoint>>,
    override val measure: DistanceMeasure = EuclideanDistance()
) : Measurable {
    val k = clusters.size
    val distortions: DoubleArray = DoubleArray(k)
    /**
     * An empty clusters list gives 0.0/0.0, which is NaN. Before compute() runs, every entry is
     * still 0.0.
     */
    val meanDistortion get() = distortions.sum() / distortions.size

    /**
     * Index i of distortions matches index i of clusters.
     */
    fun compute() {
        for ((i, cluster) in clusters.withIndex()) {
            distortions[i] = getDistortion(cluster)
        }
    }

    private fun getDistortion(cluster: CentroidCluster<NodePoint>): Double {
        val centroid = cluster.centroid
        val distances = cluster.points.map { distance(centroid, it) }
        // A cluster with no points contributes 0.0.
        return distances.sumOf { it * it }
    }
}
