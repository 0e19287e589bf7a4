/*
 * Joins each run of nGram consecutive points for one node into a single vector of nGram times the
 * input dimension. Gram g is stored at offset g times that dimension. transformSchema names the
 * columns gram-major to match and sets outputSchema. transform checks outputSchema, so
 * transformSchema must run first.
 */
package ai.torrovo.scent.ml

import org.jsoup.nodes.Node

class NGramTransformer(
        val nGram: Int,
        schema: Schema,
        verbose: Boolean = false
): FeatureTransformer(schema, verbose) {

    override fun transformSchema(): Schema {
        val outputColumns = mutableListOf<Schema.Column>()

        var j = 0
        for (p in 0 until nGram) {
            schema.columns.forEach { outputColumns.add(Schema.Column(j++, "${it.name}-g$p")) }
        }

        outputSchema = Schema(outputColumns)
        return outputSchema
    }

    override fun transform(xs: List<NodePoint>): ArrayList<NodePoint> {
        // With 7 points and nGram 2, n is 3, and the next check fails because 6 differs from 7.
        val n = (xs.size.toDouble() / nGram).toInt()
        require(n * nGram == xs.size)
        require(outputSchema.dimension == nGram * schema.dimension)

        val ys = ArrayList<NodePoint>(n)
        for (k in 0 until n) {
            val y = DoubleArray(outputSchema.dimension)
            val node: Node = xs[k * nGram].node
            for (g in 0 until nGram) {
                val i = k * nGram + g
                require(xs[i].node === node)
                val d = schema.dimension
                System.arraycopy(xs[i].dataRef, 0, y, g * d, d)
            }
            ys.add(NodePoint(node, y))
        }

        return ys
    }
}
