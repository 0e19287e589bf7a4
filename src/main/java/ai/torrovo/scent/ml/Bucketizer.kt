/*
 * Replaces each of schema.dimension feature values in place with its bucket index from
 * featureBuckets, then checks each non-identity column for a negative index.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.common.math.vectors.set
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import org.apache.commons.math3.exception.MathArithmeticException
import org.apache.commons.math3.exception.util.LocalizedFormats

class Bucketizer(verbose: Boolean = false): FeatureTransformer(verbose = verbose) {

    override fun transform(x: NodePoint): NodePoint {
        for (j in 0 until schema.dimension) {
            val b = featureBuckets[j]
            // map the value to the index of the bucket it falls into
            x[j] = b.map(x[j])

            ensureBucket(x, j)
        }
        return x
    }

    private fun ensureBucket(x: NodePoint, j: Int, debug: Boolean = true) {
        // do not touch identities
        val bundle = featureBuckets[j]
        if (!bundle.isIdentity) {
            val b = bundle.map(x[j])
            // With debug on, which is the default, require fails first with an
            // IllegalArgumentException carrying the node name, feature name and splits, so the
            // MathArithmeticException below is thrown only when debug is false.
            if (debug && b < 0) {
                require(b >= 0) { "positive bucket index is expected, actual: $b, value: ${x[j]} ${x.node.name}  feature: ${FeatureRegistry.featureNames[j]} ${x.node.extension.features[j]}\n" +
                        "${featureBuckets[j]}" }
            }
            if (b < 0) throw MathArithmeticException(LocalizedFormats.INDEX_NOT_POSITIVE, x[j].toInt())
        }
    }

}
