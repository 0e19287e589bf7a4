/*
 * Provides H2 SQL functions in the DOM namespace that label elements of loaded documents and
 * derive a feature-range selector from a set of documents. The labeling functions parse
 * "selector->label" strings and label the matching elements. They then reload each page by its
 * document location, overwrite its content with the re-serialized document and persist it,
 * flushing the session once at the end. The statistics path gathers the feature vectors of the
 * chosen elements, and buildExpression appends one min/max clause per feature whose maximum is
 * nonzero.
 */
package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.features.FeatureFormatter
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.features.NodeFeature
import ai.torrovo.pulsar.dom.features.defined.SEQ
import ai.torrovo.pulsar.dom.nodes.node.ext.addLabel
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.select.selectFirstOrNull
import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.ql.common.types.ValueDom
import ai.torrovo.pulsar.ql.h2.addColumn
import ai.torrovo.scent.ql.h2.H2SessionFactory

import java.nio.ByteBuffer
import java.sql.Connection

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.min

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.h2.tools.SimpleResultSet
import org.h2.value.DataType
import org.h2.value.Value
import org.h2.value.ValueArray
import org.h2.value.ValueInt
import org.h2.value.ValueString

@UDFGroup(namespace = "DOM")
object AnalysisFunctions {
    /**
     * Label an element(for example, a TR element) after manual inspection,
     * so from now on, we can extract this kind of elements, even in this way :a[label=name].
     *
     * The selector can express more complex situation to select more than one elements,
     * to to that, use [labelAll] instead.
     * */
    @JvmStatic
    @UDFunction
    fun label(@H2Context conn: Connection, root: ValueDom, labeledSelectors: ValueArray): ValueDom {
        val session = H2SessionFactory.getSession(conn)

        // Entries without exactly one "->" are dropped, e.g. "tr.item->row" gives selector
        // "tr.item" and label "row", while "a->b->c" is skipped.
        val pairs = labeledSelectors.list
            .map { it.string.split("->") }
            .filter { it.size == 2 }

        // Only the first match is labeled, yet the page is re-saved even when nothing matched.
        pairs.forEach { (selector, label) ->
            root.element.selectFirstOrNull(selector)?.addLabel(label)
            val page = session.load(root.document.location())
            page.byteBufferContent = ByteBuffer.wrap(root.document.toString().toByteArray())
            session.persist(page)
        }

        session.flush()

        return root
    }

    /**
     * Label all the elements matches a certain selector(for example, a TR element) after manual inspection,
     * so from now on, we can extract this kind of elements, even in this way :a[label=name].
     *
     * TODO: optimize the impl
     * */
    @JvmStatic
    @UDFunction
    fun labelAll(@H2Context conn: Connection, doms: ValueArray, labeledSelectors: ValueArray): Int {
        val session = H2SessionFactory.getSession(conn)

        // Incremented for every valid pair of every DOM value, matched or not, so it equals DOM
        // count times valid pair count; non-DOM entries add nothing.
        var i = 0
        doms.list.forEach { dom ->
            if (dom is ValueDom) {
                val pairs = labeledSelectors.list
                    .map { it.string.split("->") }
                    .filter { it.size == 2 }

                pairs.forEach { (selector, label) ->
                    dom.element.select(selector).takeIf { it.isNotEmpty() }?.let {
                        it.forEach { e -> e.addLabel(label) }
                        val page = session.load(dom.document.location())
                        page.byteBufferContent = ByteBuffer.wrap(dom.document.toString().toByteArray())
                        session.persist(page)
                    }
                    i++
                }
            }
        }

        session.flush()

        return i
    }

    /**
     * Analysis all the [doms]'s features and generate a path which can
     *  select most of [targetCss]'s elements, and discard most of the other elements.
     * */
    @JvmStatic
    @UDFunction
    @JvmOverloads
    fun generateStatisticPath(@H2Context conn: Connection,
                              doms: ValueArray,
                              targetCss: String = ":root",
                              numberOrString: Value = ValueInt.get(SEQ)
    ): Value {
        var expression = ""

        // An int takes the leading registry features, a string names them explicitly, and any
        // other value yields an empty string.
        if (numberOrString is ValueInt) {
            val nFeatures = numberOrString.int
            // The range is inclusive and capped at SEQ, so n=3 takes four names, indices 0 to 3.
            val featureNames = FeatureRegistry.getFeatureNames().toTypedArray().sliceArray(0..min(nFeatures, SEQ))
            expression = generateStatisticPath(conn, doms, targetCss, *featureNames)
        } else if (numberOrString is ValueString) {
            // Splits on commas with surrounding whitespace, e.g. "a, b ,c" gives a, b, c.
            expression = generateStatisticPath(conn, doms, targetCss, *numberOrString.string.split("\\s*,\\s*".toRegex()).toTypedArray())
        }

        return ValueString.get(expression)
    }

    @JvmStatic
    private fun generateStatisticPath(@H2Context conn: Connection,
                                      doms: ValueArray,
                                      targetCss: String,
                                      vararg featureNames: String
    ): String {
        val expression = StringBuilder()
        // Every entry is cast to ValueDom; with a selector, only its first match per DOM is
        // analyzed and DOMs without a match are dropped below.
        val elements = if (targetCss == ":root") {
            doms.list.map { (it as ValueDom).element }
        } else {
            doms.list.map { (it as ValueDom).element.selectFirstOrNull(targetCss) }
        }
        val features = elements
            .filterNotNull()
            .map { it.extension.features }

        // expression = "*:expr(name1>=min1 && name1<=max1 && name2==value2 ...)"
        expression.append("*:expr(")
        // Counts clauses actually written, so skipped features do not trigger a leading " && ".
        var i = 0
        featureNames.forEach { featureName ->
            val s = DescriptiveStatistics()
            val k = NodeFeature.getKey(featureName)
            features.forEach { s.addValue(it[k]) }
            // Features with no samples or a maximum of exactly zero get no clause, so no elements
            // yields "*:expr()".
            if (s.n > 0 && s.max != .0) {
                buildExpression(i++, expression, featureName, s.min, s.max)
            }
        }
        expression.append(")")

        return expression.toString()
    }

    /**
     * Builds an empty result set that is not auto-closed, with an optional leading label column
     * and columns for count, mean, sd, min, max and median; min and max are integer columns.
     */
    fun createSummaryResultSet(withLabel: Boolean = false): SimpleResultSet {
        val rs = SimpleResultSet()
        rs.autoClose = false
        val intType = DataType.convertTypeToSQLType(Value.INT)
        val doubleType = DataType.convertTypeToSQLType(Value.DOUBLE)

        val precision = 2
        if (withLabel) {
            rs.addColumn("label")
        }

        rs.addColumn("feature")
        rs.addColumn("n", intType, 0, 0)
        rs.addColumn("mean", doubleType, precision, 0)
        rs.addColumn("sd", doubleType, precision, 0)
        rs.addColumn("min", intType, 0, 0)
        rs.addColumn("max", intType, 0, 0)
        rs.addColumn("median", doubleType, precision, 0)

        return rs
    }

    /**
     * Prefixes " && " unless i is 0. For min < max a lower bound is written only when min is
     * positive, e.g. (0,5) gives name<=5 and (2,5) gives name>=2 && name<=5. Equal bounds give
     * name==min.
     */
    fun buildExpression(i: Int, expression: StringBuilder, name: String, min: Double, max: Double) {
        if (i > 0) {
            expression.append(" && ")
        }
        val k = NodeFeature.getKey(name)
        if (min < max) {
            if (min > .0) {
                expression.append(name).append(">=").append(FeatureFormatter.formatValue(k, min))
                        .append(" && ")
            }
            expression.append(name).append("<=").append(FeatureFormatter.formatValue(k, max))
        } else {
            expression.append(name).append("==").append(FeatureFormatter.formatValue(k, min))
        }
    }
}
