package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.unsupervised.CentroidCluster

/**
 * Provide methods to evaluate clustering performance
 * */
abstract class ClusteringEvaluator {
    /**
     * Reduces a whole clustering to one number so different clusterings can be compared.
     */
    abstract fun score(clusters: List<CentroidCluster<NodePoint>>): Double
}
