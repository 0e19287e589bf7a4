/*
 * Writes one CSV row per DOM node through the supplied CSVPrinter. header() prints the primary
 * feature names followed by "text" and "url", and encode() prints the node's values at the primary
 * feature keys followed by its cleaned text and the URL. Call header() once before any encode() so
 * that the columns line up.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.math3.linear.ArrayRealVector
import org.jsoup.nodes.Node

open class DataEncoder(
    val options: EncodeOptions, val pr: CSVPrinter
) {
    companion object {
        const val LABEL_NONE = "-1"
    }

    protected val primaryFeatureNames = FeatureRegistry.primaryFeatureNames
    protected val primaryFeatureKeys = FeatureRegistry.primaryFeatureKeys

    /**
     * Returns a new all-zero vector on each access, sized to the number of primary feature keys.
     */
    val emptyVector get() = ArrayRealVector(primaryFeatureKeys.size)

    /**
     * Returns null when the node is null, has no features, or its features are not an
     * ArrayRealVector.
     */
    fun features(node: Node?) = node?.extension?.features as? ArrayRealVector?

    fun featuresOrEmpty(node: Node?) = features(node) ?: emptyVector

    open fun header() {
        primaryFeatureNames.forEach { pr.print(it) }
        pr.print("text")
        pr.print("url")
        pr.println()
    }

    open fun encode(url: String, node: Node) {
        // `features` should present, otherwise it's a bug
        val v = node.extension.features as ArrayRealVector

        // Each primary key is used as an index into the full feature vector, so values come out in
        // the same order as the names printed by header().
        primaryFeatureKeys.forEach {
            pr.print(v.dataRef[it])
        }

        pr.print(node.cleanText)
        pr.print(url)
        pr.println()
    }
}
