package ai.torrovo.scent.dom

import ai.torrovo.pulsar.dom.features.defined.A
import ai.torrovo.pulsar.dom.features.defined.CH
import ai.torrovo.pulsar.dom.features.defined.IMG
import ai.torrovo.pulsar.dom.features.defined.TN
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.getFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.isImage
import ai.torrovo.scent.dom.nodes.node.ext.A_FEATURE_VALIDATED
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Checks the counting features of elements against their subtrees as they are now: a change to
 * the DOM after the features were calculated shows up here. Writes the result in the attribute
 * [A_FEATURE_VALIDATED]: "OK", or the features which differ with the stored and the actual values.
 * */
class FeatureValidator(val document: Document) {
    /**
     * Returns the elements whose features differ.
     * */
    fun validate(elements: List<Element>): List<Element> {
        return elements.filter { !validate(it) }
    }

    fun validate(element: Element): Boolean {
        var chars = 0
        var textNodes = 0
        var images = 0
        var anchors = 0
        element.forEach(true) {
            if (it is TextNode) {
                val n = it.cleanText.length
                chars += n
                if (n > 0) ++textNodes
            }
            if (it.isImage) ++images
            if (it.isAnchor) ++anchors
        }

        val errors = listOf("char" to (CH to chars), "txt_nd" to (TN to textNodes), "img" to (IMG to images), "a" to (A to anchors))
            .filter { (_, p) -> element.getFeature(p.first).toInt() != p.second }
            .map { (name, p) -> "$name:${element.getFeature(p.first).toInt()}/${p.second}" }

        element.attr(A_FEATURE_VALIDATED, if (errors.isEmpty()) "OK" else errors.joinToString(" "))
        return errors.isEmpty()
    }
}
