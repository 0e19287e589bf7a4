/*
 * Scores a clustering as the sum, over clusters, of the variance of point-to-centroid distances,
 * so tighter clusters score lower.
 */
package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.unsupervised.CentroidCluster
import ai.torrovo.scent.ml.unsupervised.Measurable
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance
import org.apache.commons.math3.stat.descriptive.moment.Variance

class SumOfClusterVariances(override val measure: DistanceMeasure = EuclideanDistance()): ClusteringEvaluator(), Measurable {
    
    override fun score(clusters: List<CentroidCluster<NodePoint>>): Double {
        return clusters.sumByDouble { cluster ->
            val stat = Variance()
            cluster.points.forEach {
                stat.increment(distance(it as RealVector, cluster.centroid))
            }
            stat.result
        }
    }
}
