package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.forEachElement
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.node.ext.isTile

/**
 * Write the display features and variables of the options onto each element of the body as attributes, so an
 * exported (annotated) page shows them: `a-f` holds the non-zero features as `name:value` pairs, `a-v` the variables
 * and `a-c` the memo of a visual component.
 * */
fun annotateNodes(doc: FeaturedDocument, options: HarvestOptions) {
    forEachElement(doc.body) { ele ->
        val features = ele.extension.features
        if (features.dimension > 0) {
            options.displayFeatures.filter { it < features.dimension && features.getEntry(it) != 0.0 }
                .joinToString(" ") { "${FeatureRegistry.featureKeysToNames[it]}:${"%.2f".format(features.getEntry(it))}" }
                .takeIf { it.isNotBlank() }?.let { ele.attr("a-f", it) }
        }

        options.displayVariables.mapNotNull { name -> ele.extension.variables[name]?.let { "$name:$it" } }
            .joinToString(" ").takeIf { it.isNotBlank() }?.let { ele.attr("a-v", it) }

        ele.visualComponent?.let { ele.attr("a-c", "${it.type} ${it.memo}".trim()) }
    }
}

/**
 * Keep the annotations of the tiles and visual components only.
 * */
fun simplifyAnnotations(doc: FeaturedDocument, options: HarvestOptions) {
    forEachElement(doc.body) { ele ->
        if (!ele.isTile() && !ele.isComponent()) {
            ele.removeAttr("a-f")
            ele.removeAttr("a-v")
        }
    }
}
