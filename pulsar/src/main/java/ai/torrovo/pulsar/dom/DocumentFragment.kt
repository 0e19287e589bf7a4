package ai.torrovo.pulsar.dom

import ai.torrovo.pulsar.common.FuzzyProbability
import ai.torrovo.pulsar.dom.data.BlockLabel
import ai.torrovo.pulsar.dom.data.BlockPattern
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import org.jsoup.nodes.Element

/**
 * A part of a document rooted at [element], with labels telling what it holds and the clues, label
 * to score in [0, 1], the labels were given on. Fragments nest.
 * */
open class DocumentFragment(val element: Element = Element("div")) {
    var parent: DocumentFragment? = null
        private set

    val children = mutableListOf<DocumentFragment>()

    val labels: MutableSet<String> = LinkedHashSet()

    val clues: MutableMap<String, Double> = mutableMapOf()

    /** The first label given, empty if none */
    val primaryLabel: String get() = labels.firstOrNull() ?: ""

    /** The sequence of the element in its document */
    val baseSequence: Int get() = element.sequence

    val selector: String get() = element.cssSelector()

    fun appendChild(fragment: DocumentFragment) {
        fragment.parent = this
        children.add(fragment)
    }

    fun addLabel(label: String) {
        labels.add(label)
    }

    fun matches(label: BlockLabel, p: FuzzyProbability) = (clues[label.text] ?: 0.0) >= p.floor()

    fun matches(pattern: BlockPattern, p: FuzzyProbability) = (clues[pattern.text] ?: 0.0) >= p.floor()

    override fun toString() = "$primaryLabel $selector"
}
