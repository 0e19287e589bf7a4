/*
 * Works the same as NGramTransformer: transformSchema builds gram-major column names and sets
 * outputSchema. transform then joins each consecutive run of nGram points for one node into a
 * single vector.
 */
package ai.torrovo.scent.ml

import org.jsoup.nodes.Node

class NGramTransformerV110(
        val nGram: Int,
        schema: Schema,
        verbose: Boolean = false
): FeatureTransformer(schema, verbose) {

    override fun transformSchema(): Schema {
        val outputColumns = mutableListOf<Schema.Column>()

        var j = 0
        // Gram-major naming, as transform writes the data: columns a,b with nGram 2 become a-g0, b-g0, a-g1, b-g1.
        for (p in 0 until nGram) {
            schema.columns.forEach { column ->
                outputColumns.add(Schema.Column(j++, "${column.name}-g$p"))
            }
        }

        outputSchema = Schema(outputColumns)
        return outputSchema
    }

    override fun transform(xs: List<NodePoint>): ArrayList<NodePoint> {
        val n = (xs.size.toDouble() / nGram).toInt()
        require(n * nGram == xs.size)
        // outputSchema is set by transformSchema, so that call must come first.
        require(outputSchema.dimension == nGram * schema.dimension)

        val ys = ArrayList<NodePoint>(n)
        for (k in 0 until n) {
            val y = DoubleArray(outputSchema.dimension)
            val node: Node = xs[k * nGram].node
            for (g in 0 until nGram) {
                val i = k * nGram + g
                // The check is by identity: each point in a run must hold the same Node object as
                // the run's first, so inputs must be ordered node by node.
                require(xs[i].node === node)
                // With dimension 3 and nGram 2, gram 1 fills entries 3 to 5.
                System.arraycopy(xs[i].dataRef, 0, y, g * schema.dimension, schema.dimension)
            }
            ys.add(NodePoint(node, y))
        }

        return ys
    }
}
