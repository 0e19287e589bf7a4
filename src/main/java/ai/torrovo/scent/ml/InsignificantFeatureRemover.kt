/*
 * Removes feature dimensions whose variance over the fitted points is at most 0.001. fit adds
 * every point's value to a running Variance per dimension and records the kept indices in order.
 * transformSchema renumbers those columns from zero, keeps their names and stores outputSchema.
 * transform reads outputSchema, so transformSchema must run before it.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import org.apache.commons.math3.stat.descriptive.moment.Variance

class InsignificantFeatureRemover(
        schema: Schema,
        verbose: Boolean = false
): FeatureTransformer(schema, verbose) {
    private val variances = Array(schema.dimension) { Variance() }
    private val qualifiedDimensions = ArrayList<Int>()

    override fun fit(xs: List<NodePoint>) {
        for (i in xs.indices) {
            for (j in 0 until schema.dimension) {
                variances[j].increment(xs[i][j])
            }
        }

        // keep only the dimensions whose variance is not negligible
        variances.forEachIndexed { j, variance ->
            val v = variance.result
            // The test is strictly greater, so a constant column (variance 0) is dropped;
            // variances 0.5, 0.0 and 0.002 keep dimensions 0 and 2.
            if (v > 0.001) {
                qualifiedDimensions.add(j)
            }
        }
    }

    override fun transformSchema(): Schema {
        val outputColumns = mutableListOf<Schema.Column>()
        qualifiedDimensions.forEachIndexed { j, p ->
            outputColumns.add(Schema.Column(j, schema.columns[p].name))
        }
        outputSchema = Schema(outputColumns)
        return outputSchema
    }

    override fun transform(xs: List<NodePoint>): ArrayList<NodePoint> {
        val ys = ArrayList<NodePoint>(xs.size)
        xs.forEach { x ->
            val y = DoubleArray(outputSchema.dimension)
            qualifiedDimensions.forEachIndexed { j, col ->
                y[j] = x[col]
            }
            ys.add(NodePoint(x.node, y))
        }
        return ys
    }
}
