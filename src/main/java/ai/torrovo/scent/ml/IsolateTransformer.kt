/*
 * Passes points through unchanged: fit only defers to the base class, and transform checks its
 * input before returning it.
 */
package ai.torrovo.scent.ml

open class IsolateTransformer(
        featureKeys: IntArray,
        schema: Schema = Schema(),
        verbose: Boolean = false
) : FeatureTransformer(schema, verbose) {

    override fun fit(xs: List<NodePoint>) {
        super.fit(xs)
    }

    override fun transform(xs: List<NodePoint>): ArrayList<NodePoint> {
        require(xs.isNotEmpty())
        require(xs[0].dimension == schema.dimension)

        // An ArrayList input is returned as the same instance and shared with the caller; any
        // other list is copied.
        return xs as? ArrayList<NodePoint> ?: ArrayList(xs)
    }
}
