/*
 * Turns nodes into feature vectors through a fixed pipeline: base encoding, erasing ignored
 * features and bucketizing, optional isolate and one-hot expansion, dropping insignificant
 * columns, standardizing, sigmoid squashing, an optional affine step, then n-grams. Each step that
 * reshapes columns is fitted on the current vectors and replaces schema before transforming them,
 * so later steps read the schema that matches the vectors they receive.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.Node

open class ClusterSensitiveNodeEncoder(
    options: EncodeOptions,
    val pcaRate: Double = 1.0,
    dimension: Int = FeatureRegistry.featureNames.size
) : NGramNodeEncoderBase(options, dimension) {
    var removeInsignificantFeatures = true

    override fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        // Empty input returns before any step runs, leaving schema untouched.
        if (nodes.isEmpty()) {
            return arrayListOf()
        }

        var xs = super.encode(nodes)

        val nTrace = traceNFeatureLines
        if (nTrace > 0) {
            RowFormatter(showHeader = true).show(xs, nTrace)
        }

        // erase ignored features and map values into buckets
        val eraser = EraseTransformer(*ignoredFeatures)
        val bucketizer = Bucketizer()
        // Erasing and bucketizing need no fitting, so each point is processed on its own and
        // written back into xs.
        xs.forEachIndexed { i, x ->
            var x = eraser.transform(x)
            eraser.show(x)

            x = bucketizer.transform(x)
            bucketizer.show(x)

            xs[i] = x
        }

        if (reversedOneHotIsolateFeatures.isNotEmpty()) {
            val isolateEncoder = ReversedOneHotIsolateTransformer(*reversedOneHotIsolateFeatures, schema = schema)
            isolateEncoder.fit(xs)
            schema = isolateEncoder.transformSchema()
            xs = isolateEncoder.transform(xs)
            isolateEncoder.show(xs, nTrace, true)
        }

        if (nominalFeatures.isNotEmpty()) {
            val hotEncoder = OneHotEncoder(*nominalFeatures, schema = schema)
            hotEncoder.fit(xs)
            schema = hotEncoder.transformSchema()
            xs = hotEncoder.transform(xs)

            hotEncoder.show(xs, nTrace, true)
        }

        if (removeInsignificantFeatures) {
            // Runs before standardizing and the sigmoid, so it fits on bucket indices and one-hot
            // values rather than scaled ones.
            val featureRemover = InsignificantFeatureRemover(schema)
            featureRemover.fit(xs)
            schema = featureRemover.transformSchema()
            xs = featureRemover.transform(xs)
            featureRemover.show(xs, nTrace)
        }

        // With two or fewer points the vectors skip standardization and go straight to the
        // sigmoid.
        if (xs.size > 2) {
            val standardizer = Standardizer()
            standardizer.fit(xs)
            xs = standardizer.transform(xs)
        }

        val sigmoid = SigmoidTransformer()
        xs = sigmoid.transform(xs)
        sigmoid.show(xs, nTrace)

        if (applyAffineTransform) {
            val affine = AffineTransformer(schema)
            affine.fit(xs)
            xs = affine.transform(xs)
            affine.show(xs, nTrace)
        }

        val nGram = options.nGram
        // N-grams come last, after every column-changing step, so they expand the final schema.
        val nGramTransformer = NGramTransformer(nGram, schema)
        schema = nGramTransformer.transformSchema()
        xs = nGramTransformer.transform(xs)
        nGramTransformer.show(xs, nTrace)

        if (pcaRate > 0 && pcaRate < 1.0) {
        }

        return xs
    }
}
