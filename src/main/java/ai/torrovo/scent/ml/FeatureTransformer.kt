/*
 * Base for node-point transformers whose defaults do nothing: fit ignores its data, transform
 * returns its input, and outputSchema starts as the input schema. Subclasses override
 * transform(x), and the list form applies it to each element.
 */
package ai.torrovo.scent.ml

abstract class FeatureTransformer(
    val schema: Schema = Schema(),
    val verbose: Boolean = false
) {
    var outputSchema: Schema = schema

    /**
     * A new RowFormatter is built on each access, so it always uses the current outputSchema.
     */
    val formatter get() = RowFormatter(30, 15, 2, verbose, outputSchema)

    /**
     * Fits a dataset. This method does nothing by default.
     *
     * @param xs a Dataset matrix.
     */
    open fun fit(xs: List<NodePoint>) {
        // do nothing
    }

    open fun transformSchema() = outputSchema

    open fun transform(x: NodePoint) = x

    open fun transform(xs: List<NodePoint>): ArrayList<NodePoint> {
        // An ArrayList input is reused, so its elements are overwritten; any other list is copied
        // first.
        val ys = xs as? ArrayList<NodePoint> ?: ArrayList(xs)
        xs.forEachIndexed { i, item -> ys[i] = transform(item) }
        return ys
    }

    open fun showHead() {
        formatter.showHead()
    }

    open fun show(xs: List<NodePoint>, n: Int = 20, reverse: Boolean = false) {
        formatter.show(xs, n, reverse)
    }

    open fun show(x: NodePoint) {
        formatter.show(x)
    }
}
