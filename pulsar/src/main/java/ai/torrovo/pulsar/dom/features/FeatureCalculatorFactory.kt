package ai.torrovo.pulsar.dom.features

import ai.torrovo.pulsar.dom.nodes.node.ext.isInitialized
import org.jsoup.nodes.Document
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The feature calculators, run in order on each document: the core's own calculator first, then
 * those installed by higher levels.
 * */
object FeatureCalculatorFactory {
    val calculators: MutableList<FeatureCalculator> = CopyOnWriteArrayList(listOf(BasicFeatureCalculator()))

    /**
     * Adds a calculator once.
     * */
    @Synchronized
    fun install(calculator: FeatureCalculator) {
        if (calculators.none { it::class == calculator::class }) {
            calculators.add(calculator)
        }
    }

    /**
     * Calculates the features of the document's nodes unless they are calculated already.
     * */
    fun calculate(document: Document) {
        if (document.isInitialized.compareAndSet(false, true)) {
            calculators.forEach { it.calculate(document) }
        }
    }
}
