/*
 * Scales and shifts each output column using weight and offset tables looked up by the column's
 * primaryKey; fit fills w and b, so transform before fit maps every value to zero.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.common.math.vectors.set
import ai.torrovo.scent.dom.features.defined.n2

class AffineTransformer(schema: Schema, verbose: Boolean = false): FeatureTransformer(schema, verbose) {
    init {
        require(featureWeights.size == n2)
    }

    val w = Array(outputSchema.columns.size) { 0.0 }
    val b = Array(outputSchema.columns.size) { 0.0 }

    override fun fit(xs: List<NodePoint>) {
        outputSchema.columns.forEachIndexed { j, column ->
            val i = column.primaryKey
            w[j] = featureWeights[i]
            b[j] = featureInception[i]
        }
    }

    override fun transform(x: NodePoint): NodePoint {
        // mx + b
        for (j in 0 until outputSchema.columns.size) {
            // Writes into x in place.
            x[j] = (w[j] * x[j] + b[j])
        }
        return x
    }
}
