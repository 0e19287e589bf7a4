package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.Node

open class ClusterSensitiveComponentEncoder(
    options: EncodeOptions,
    val pcaRate: Double = 1.0,
    dimension: Int = FeatureRegistry.featureNames.size
) : NodePointEncoder(options, dimension) {

    override fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        // Each call makes a fresh encoder; the schema it ends with is taken over, so it labels the returned vectors.
        val encoder = ClusterSensitiveNodeEncoder(options, pcaRate, dimension)
        return encoder.encode(nodes).also { schema = encoder.schema }
    }
}
