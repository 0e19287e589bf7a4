/*
 * Runs the base encoding, then the NGramTransformer step for options.nGram; an empty node list
 * returns an empty list without changing schema.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.Node

open class BasicNGramNodeEncoderV112x(
    options: EncodeOptions = EncodeOptions(),
    dimension: Int = FeatureRegistry.featureNames.size
) : NGramNodeEncoderBase(options, dimension) {

    override fun encode(nodes: List<Node>): ArrayList<NodePoint> {
        if (nodes.isEmpty()) {
            return arrayListOf()
        }

        var xs = super.encode(nodes)

        val nGram = options.nGram
        val nGramTransformer = NGramTransformer(nGram, schema)
        // Schema is swapped only after the transformer has read the old one, so it matches the
        // vectors that transform returns.
        schema = nGramTransformer.transformSchema()
        xs = nGramTransformer.transform(xs)
        nGramTransformer.show(xs)

        return xs
    }
}
