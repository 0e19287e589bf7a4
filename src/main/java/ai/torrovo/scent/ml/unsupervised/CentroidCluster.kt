/*
 * A cluster that carries a fixed centroid vector alongside its points.
 */
package ai.torrovo.scent.ml.unsupervised

import org.apache.commons.math3.linear.RealVector

open class CentroidCluster<T: RealVector>(val centroid: RealVector, label: Int = 0): Cluster<T>(label = label)
