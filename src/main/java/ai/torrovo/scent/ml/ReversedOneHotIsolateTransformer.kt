/*
 * After the inherited one-hot transform, replaces each positive entry in the columns whose primary
 * key is in featureKeys with that row's value from the column whose name contains FF.RSEQ's alias.
 * A hot slot then holds that value instead of the weight.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.common.math.vectors.set
import ai.torrovo.scent.dom.features.defined.FF

open class ReversedOneHotIsolateTransformer(
    featureKeys: IntArray,
    schema: Schema = Schema(),
    verbose: Boolean = false
) : OneHotEncoder(featureKeys.copyOf(), schema, verbose = verbose) {

    override fun transform(xs: List<NodePoint>): ArrayList<NodePoint> {
        require(xs.isNotEmpty())
        require(xs[0].dimension == schema.dimension)

        // When xs is already an ArrayList, ys is that same list, so the caller's elements are
        // replaced in place.
        val ys = xs as? ArrayList<NodePoint> ?: ArrayList<NodePoint>(xs)
        xs.forEachIndexed { i, x -> ys[i] = transform(x) }

        // first throws NoSuchElementException when no output column name contains the alias.
        val sequenceColumn = outputSchema.columns.first { it.name.contains(FF.RSEQ.alias) }

        outputSchema.columns.forEachIndexed { j, c ->
            require(j == c.index)
            val t = c.primaryKey

            if (t in featureKeys) {
                ys.forEachIndexed { i, x -> if (x[j] > 0) ys[i][j] = ys[i][sequenceColumn.index] }
            }
        }

        return ys
    }
}
