package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.scent.ml.NodePoint
import org.apache.commons.math3.linear.RealVector

/**
 * A cluster grown from a seed point, whose centroid starts at the seed.
 * */
open class SeedSensitiveCluster(
    centroid: RealVector,
    val seed: NodePoint,
    label: Int = 0
) : CentroidCluster<NodePoint>(centroid, label)
