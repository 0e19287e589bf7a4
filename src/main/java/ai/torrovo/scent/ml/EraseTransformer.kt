/*
 * Zeroes chosen feature columns of a node point in place and returns that same point, so no copy
 * is made.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.set

class EraseTransformer(
    val features: IntArray,
    verbose: Boolean = false
) : FeatureTransformer(verbose = verbose) {

    override fun transform(x: NodePoint): NodePoint {
        if (features.isEmpty()) {
            return x
        }

        val dimension = schema.dimension
        for (j in 0 until dimension) {
            // Each column does a linear scan of features; indices at or beyond schema.dimension
            // are never erased.
            if (features.contains(j)) {
                x[j] = 0.0
            }
        }

        return x
    }
}
