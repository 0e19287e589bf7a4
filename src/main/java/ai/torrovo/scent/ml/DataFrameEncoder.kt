/*
 * Turns DOM nodes into feature records. It holds a column-grouped data frame template that
 * writeCSV saves, and it expands one node into NodePoints according to the configured n-gram size.
 * Nodes that are missing or have no features contribute zero vectors, so the number of points
 * depends only on the n-gram size.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.normalizedURI
import ai.torrovo.scent.dom.features.defined.FF
import org.apache.commons.csv.CSVFormat
import org.apache.commons.math3.linear.ArrayRealVector
import org.jetbrains.kotlinx.dataframe.api.asColumnGroup
import org.jetbrains.kotlinx.dataframe.api.dataFrameOf
import org.jetbrains.kotlinx.dataframe.io.writeCSV
import org.jsoup.nodes.Node
import java.nio.file.Path

class DataFrameEncoder(
    val options: EncodeOptions, val dimension: Int = FeatureRegistry.featureNames.size
) {

    /**
     * Returns a new zero vector on each access; its default length is the total number of
     * registered features.
     */
    val emptyVector get() = ArrayRealVector(dimension)

    /**
     * Builds three named column groups: all feature names as numeric columns, six FF features as
     * nominal columns, and text plus url. Each column is filled with zero rows.
     */
    val df = dataFrameOf(
        dataFrameOf(FeatureRegistry.featureNames).fill(0, 0.0).asColumnGroup("numericFeatures"),
        dataFrameOf(
            listOf(FF.TAG, FF.NID, FF.NCS, FF.FTSZ, FF.COLR, FF.BCOLR).map { it.name }
        ).fill(0, 0.0).asColumnGroup("nominalFeatures"),
        dataFrameOf(listOf("text", "url")).fill(0, "").asColumnGroup("textFeatures")
    )

    fun features(node: Node?) = node?.extension?.features as? ArrayRealVector?

    fun featuresOrEmpty(node: Node?) = features(node) ?: emptyVector

    fun encode(node: Node) {
        // `features` should present, otherwise it's a bug
        val v = node.extension.features as ArrayRealVector
        val text = node.extension.immutableText
        // The row is built only when the owner document has a normalized URI; otherwise nothing
        // happens. The row holds the feature values, then the text, then the URL.
        node.ownerDocument()?.normalizedURI?.let { url ->
            val row = arrayOf(*v.dataRef.toTypedArray(), text, url)
            CSVFormat.EXCEL.format()
        }
    }

    /**
     * Writes this data frame into a specified CSV file.
     * */
    fun writeCSV(path: Path) {
        df.writeCSV(path.toFile())
    }

    /**
     * Always adds the node's own vector first. For example, nGram 3 adds three points: the node
     * itself, its parent, and the parent's previous sibling. Every point keeps the original node
     * and the flag true.
     */
    fun encodeNode(node: Node, points: MutableList<NodePoint>) {
        val curr = featuresOrEmpty(node)
        points.add(NodePoint(node, curr, true))

        val nGram = options.nGram
        val parent = node.parent()

        if (nGram > 1) {
            val par = featuresOrEmpty(parent)
            points.add(NodePoint(node, par, true))
        }
        if (nGram > 2) {
            val prev = featuresOrEmpty(parent?.previousSibling())
            points.add(NodePoint(node, prev, true))
        }
        if (nGram > 3) {
            val next = featuresOrEmpty(parent?.nextSibling())
            points.add(NodePoint(node, next, true))
        }
    }
}
