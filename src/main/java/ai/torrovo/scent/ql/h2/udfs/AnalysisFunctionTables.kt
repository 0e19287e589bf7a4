/*
 * Provides H2 table functions in the DOM namespace that take an array of DOM values and return
 * result sets. describe turns each selector into one element per DOM, gathers those elements'
 * feature vectors, and emits one statistics row per selector and registered feature.
 * listPossibleBlocksInOutPages resolves a target element per DOM in the same way and returns a
 * result set with a single DOM column.
 */
package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.features.defined.SEQ
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.select.selectFirstOrNull
import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.ql.common.types.ValueDom
import ai.torrovo.pulsar.ql.h2.addColumn
import java.sql.Connection
import java.sql.ResultSet
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.h2.tools.SimpleResultSet
import org.h2.value.Value
import org.h2.value.ValueArray
import org.h2.value.ValueInt
import org.h2.value.ValueString
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

@UDFGroup(namespace = "DOM")
object AnalysisFunctionTables {

    /**
     * Summarizes every registered feature over the elements selected by each css query,
     * one row per selector and feature.
     * */
    @JvmStatic
    @UDFunction
    @JvmOverloads
    fun describe(
        doms: ValueArray,
        cssQueries: Value = ValueString.get(":root")
    ): ResultSet {
        val rs = AnalysisFunctions.createSummaryResultSet(true)

        val selectors = mutableListOf<String>()
        // Any other value type leaves the list empty, so no rows are produced.
        when (cssQueries) {
            is ValueString -> selectors.add(cssQueries.string)
            is ValueArray -> cssQueries.list.forEach { selectors.add(it.string) }
        }

        for (selector in selectors) {
            val elements = if (selector == ":root") {
                doms.list.asSequence()
                    .map { it as ValueDom }
                    .mapNotNull { it.element }
            } else {
                // DOMs where the selector matches nothing are dropped, so the count reflects only
                // matching documents.
                doms.list.asSequence()
                    .map { it as ValueDom }
                    .mapNotNull { it.element.selectFirstOrNull(selector) }
            }
            val features = elements.map { it.extension.features }.toList()
            if (features.isNotEmpty()) {
                // Index i must be a valid position in every feature vector, because each vector is
                // read at the same index as the registry name.
                for (i in 0 until FeatureRegistry.featureNames.size) {
                    val ds = DescriptiveStatistics()
                    val name = FeatureRegistry.featureNames[i]
                    features.forEach { ds.addValue(it[i]) }
                    if (ds.n > 0) {
                        // The sequence is lazy, so this re-evaluates it and takes the first
                        // resolved element; it exists because the feature list is non-empty.
                        val ele = elements.first()
                        // A root that is a Document is labelled ":root"; any other root is
                        // labelled with its own name.
                        val label = if (selector == ":root" && ele !is Document) ele.name else selector
                        // For the values 1, 2 and 3 this writes n 3, mean 2, standard deviation 1,
                        // min 1, max 3 and median 2.
                        rs.addRow(label, name, ds.n, ds.mean, ds.standardDeviation, ds.min, ds.max, ds.getPercentile(50.0))
                    }
                }
            }
        }

        return rs
    }

    @JvmStatic
    @UDFunction
    fun listPossibleBlocksInOutPages(
        @H2Context conn: Connection,
        doms: ValueArray,
        targetCss: String = ":root",
        numberOrString: Value = ValueInt.get(SEQ)
    ): ResultSet {
        val rs = SimpleResultSet()
        // This keeps the result set open after its last row has been read.
        rs.autoClose = false
        rs.addColumn("DOM")

        val elements = if (targetCss == ":root") {
            doms.list.asSequence()
                .map { it as ValueDom }
                .map { it.element }
        } else {
            doms.list.asSequence()
                .map { it as ValueDom }
                .map {
                    it.element.selectFirstOrNull(targetCss)
                }
        }

        // The null filter removes DOMs whose target selector matched nothing.
        val features = elements.filterNotNull()
            .map { it.extension.features }

        return rs
    }
}
