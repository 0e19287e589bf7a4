package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.Node

open class ClusterSensitiveComponentEncoder(
    options: EncodeOptions,
    val pcaRate: Double = 1.0,
    dimension: Int = FeatureRegistry.featureNames.size
) : NodePointEncoder(options, dimension) {

    override fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        // Each call makes a fresh encoder; schema changes made there stay on that instance, not
        // this one.
        return ClusterSensitiveNodeEncoder(options, pcaRate, dimension).encode(nodes)
    }
}
