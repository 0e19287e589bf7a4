/*
 * Dumps the registered node features of a featured document as a table. The header is "Element"
 * followed by every registered feature name, and each element that passes the filter gets one row,
 * led by its unique name. Three flags, all on by default, can drop elements without the frag
 * label, elements whose value under d is 0.0, and non-block elements.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.features.NodeFeature
import ai.torrovo.pulsar.dom.nodes.forEachElement
import ai.torrovo.pulsar.dom.nodes.node.ext.hasLabel
import ai.torrovo.pulsar.dom.nodes.node.ext.uniqueName
import ai.torrovo.scent.dom.features.defined.d
import org.jsoup.nodes.Element

@Deprecated("Use ML and X-SQL system instead")
class FeaturesFormatter(
        private val doc: FeaturedDocument,
        conf: ImmutableConfig,
        private val segmentedOnly: Boolean = true,
        private val ignoreEmptyTags: Boolean = true,
        private val ignoreNonBlockTags: Boolean = true
) : DiagnosisFormatter(conf) {

    companion object {
        val layoutTags = arrayOf("p", "div", "ol", "ul", "li", "table")
        const val FRAG = "frag"
    }

    override fun process() {
        val headers = mutableListOf<String>()
        headers.add("Element")
        headers.addAll(FeatureRegistry.featureNames)
        buildHeader(headers)

        doc.document.forEachElement { ele ->
            if (ele.filter()) {
                // The cells follow FeatureRegistry.featureNames order so they line up with the
                // header. The unique name is then inserted at index 0, under "Element".
                val row = FeatureRegistry.featureNames.map {
                    decimalFormatter.format(ele.extension.features[NodeFeature.getKey(it)])
                }.toMutableList()
                row.add(0, ele.uniqueName)
                buildRow(row)
            }
        }
    }

    /**
     * The checks run in order and the first one that fails rejects the element; with all three
     * flags false, every element passes.
     */
    private fun Element.filter(): Boolean {
        if (segmentedOnly && !hasLabel(FRAG)) {
            return false
        }
        if (ignoreEmptyTags && extension.features[d] == 0.0) {
            return false
        }
        if (ignoreNonBlockTags && !isBlock()) {
            return false
        }
        return true
    }
}
