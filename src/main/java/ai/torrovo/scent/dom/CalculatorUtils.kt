package ai.torrovo.scent.dom

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import org.apache.commons.math3.stat.descriptive.MultivariateSummaryStatistics
import org.jsoup.nodes.Element

object CalculatorUtils {
    /**
     * Statistics of the feature vectors of the elements, one dimension per registered feature; an
     * element whose features are not calculated counts as all zeros.
     * */
    fun summary(elements: List<Element>): MultivariateSummaryStatistics {
        val dimension = FeatureRegistry.dimension
        val summary = MultivariateSummaryStatistics(dimension, false)
        elements.forEach { e ->
            val features = e.extension.features
            summary.addValue(DoubleArray(dimension) { if (it < features.dimension) features.getEntry(it) else 0.0 })
        }
        return summary
    }
}
