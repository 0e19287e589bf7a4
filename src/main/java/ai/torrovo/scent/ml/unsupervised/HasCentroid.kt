/*
 * Computes a centroid as the mean of each dimension over the points; for example, (1,2) and (3,4)
 * give (2,3). Both forms reject empty input through require. A centroid cluster returns its stored
 * centroid instead of the mean of its current points.
 */
package ai.torrovo.scent.ml.unsupervised

import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.RealVector

interface HasCentroid {

    fun <T: RealVector> centroidOf(points: Collection<T>, dimension: Int): RealVector {
        require(points.isNotEmpty())
        val centroid = ArrayRealVector(dimension)
        points.forEach {
            for (j in 0 until dimension) {
                centroid.addToEntry(j, it.getEntry(j))
            }
        }
        return centroid.mapDivideToSelf(points.size.toDouble())
    }

    fun <T: RealVector> centroidOf(cluster: Cluster<T>): RealVector {
        require(cluster.isNotEmpty())
        if (cluster is CentroidCluster) {
            return cluster.centroid
        }

        return centroidOf(cluster.points, cluster.points[0].dimension)
    }
}
