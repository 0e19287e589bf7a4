/*
 * Helpers over DocumentFragments that select fragments by label or pattern under a fuzzy
 * probability, rank or sort them, and remove them by predicate or key, plus a test that flags a
 * fragment whose element is layout noise.
 */
package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.FuzzyProbability
import ai.torrovo.pulsar.dom.DocumentFragment
import ai.torrovo.pulsar.dom.DocumentFragments
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.data.BlockLabel
import ai.torrovo.pulsar.dom.data.BlockPattern
import ai.torrovo.pulsar.dom.nodes.node.ext.depth
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import java.util.Comparator
import java.util.Locale

/**
 * Returns true when any one condition holds. For example, an element 1200 wide is valueless even
 * if its tag, position and depth are ordinary.
 */
fun isValuelessBlock(fragment: DocumentFragment, document: FeaturedDocument): Boolean {
    val ele = fragment.element
    val valuelessTags = arrayOf("html", "head", "meta", "script", "body")
    return valuelessTags.contains(ele.tagName().lowercase(Locale.getDefault()))
            || ele.sequence <= document.body.sequence
            || ele.depth <= document.body.depth
            || ele.top < 0
            || ele.left < 0
            || ele.width > 1000
            || ele.height > 2000
}

@JvmOverloads
fun DocumentFragments.filterBy(label: BlockLabel, p: FuzzyProbability = DocumentFragments.defaultProbability)
        = values().filter { it.matches(label, p) }

@JvmOverloads
fun DocumentFragments.filterBy(labels: Collection<BlockLabel>, p: FuzzyProbability = DocumentFragments.defaultProbability): List<DocumentFragment>
        = values().filter { fragment -> labels.any { fragment.matches(it, p) } }.toCollection(ArrayList())

fun DocumentFragments.filterBy(label: BlockLabel, comp: Comparator<DocumentFragment>)
        = filterBy(label, DocumentFragments.defaultProbability, comp)

fun DocumentFragments.filterBy(label: BlockLabel, p: FuzzyProbability, comp: Comparator<DocumentFragment>): Set<DocumentFragment>
        = values().filter { it.matches(label, p) }.toSortedSet(comp)

@JvmOverloads
fun DocumentFragments.filterBy(pattern: BlockPattern, p: FuzzyProbability = DocumentFragments.defaultProbability)
        = values().filter { it.matches(pattern, p) }

fun DocumentFragments.removeIf(predicate: (DocumentFragment) -> Boolean) {
    values().removeIf { predicate(it) }
}

/**
 * The predicate also receives the fragments' own document, for checks such as isValuelessBlock.
 */
fun DocumentFragments.removeIf(predicate: (DocumentFragment, FeaturedDocument) -> Boolean) {
    values().removeIf { predicate(it, document) }
}

fun DocumentFragments.removeAll(keys: Iterable<Int>) {
    // Each key is handed to remove one at a time, in the iterable's order.
    keys.forEach { remove(it) }
}

fun DocumentFragments.findOne(label: BlockLabel, p: FuzzyProbability = DocumentFragments.defaultProbability): DocumentFragment? {
    var result: DocumentFragment? = null
    // Starting at 0.0 means a match with no clue for the label, or a clue of 0, is never chosen;
    // with no such match the result is null.
    var lastSim = 0.0
    values().forEach { fragment ->
        if (fragment.matches(label, p)) {
            val sim = fragment.clues[label.text] ?: 0.0
            // Strict comparison keeps the first best match: with clues 0.6, 0.8, 0.8 the fragment
            // scoring 0.8 that comes first in iteration order wins.
            if (sim > lastSim) {
                lastSim = sim
                result = fragment
            }
        }
    }

    return result
}
