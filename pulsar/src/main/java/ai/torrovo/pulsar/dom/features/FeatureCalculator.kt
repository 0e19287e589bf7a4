package ai.torrovo.pulsar.dom.features

import org.jsoup.nodes.Document

/**
 * Calculates features of every node of a document.
 * */
interface FeatureCalculator {
    fun calculate(document: Document)
}
