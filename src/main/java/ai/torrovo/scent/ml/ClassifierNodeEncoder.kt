/*
 * Turns a list of DOM nodes into classifier-ready feature rows. It runs the base encoder's output
 * through a fixed chain: erase ignored features, bucket, standardize, squash with a sigmoid, then
 * build n-gram features. Each stage replaces xs, so the order matters, and the inherited schema is
 * swapped for the n-gram schema.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.Node

open class ClassifierNodeEncoder(
        nGram: Int,
        dimension: Int = FeatureRegistry.featureNames.size
) : NGramNodeEncoderBase(nGram, dimension) {

    override fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        // Empty input returns a fresh empty list before any transformer runs or the schema
        // changes.
        if (nodes.isEmpty()) {
            return arrayListOf()
        }

        var xs = super.encode(nodes)

        val nTrace = traceNFeatureLines
        if (nTrace > 0) {
            RowFormatter(withHeader = true).show(xs, nTrace, false)
        }

        // 3. erase data which is useless
        val eraser = EraseTransformer(*ignoredFeatures)
        xs = eraser.transform(xs)
        eraser.show(xs)

        // 4. bucket numeric values
        val bucketizer = Bucketizer()
        xs = bucketizer.transform(xs)
        bucketizer.show(xs)

        // 5. standardize
        val standardizer = Standardizer()
        // The standardizer is fitted on this same batch, so its scaling depends only on the nodes
        // passed to this call.
        standardizer.fit(xs)
        xs = standardizer.transform(xs)

        // 6. sigmoid
        val sigmoid = SigmoidTransformer(false)
        xs = sigmoid.transform(xs)
        sigmoid.show(xs, nTrace)

        // 7. get ngram feature
        val nGramTransformer = NGramTransformer(nGram, schema, false)
        // The schema is updated so it describes the n-gram rows returned below.
        schema = nGramTransformer.transformSchema()
        xs = nGramTransformer.transform(xs)
        nGramTransformer.show(xs, nTrace)

        return xs
    }
}
