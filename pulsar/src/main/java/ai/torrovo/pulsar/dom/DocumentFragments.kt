package ai.torrovo.pulsar.dom

import ai.torrovo.pulsar.common.FuzzyProbability
import java.util.TreeMap

/**
 * The fragments of a document by their base sequences, so in document order.
 * */
class DocumentFragments(val document: FeaturedDocument) {
    private val fragments = TreeMap<Int, DocumentFragment>()

    fun values(): MutableCollection<DocumentFragment> = fragments.values

    fun put(sequence: Int, fragment: DocumentFragment) = fragments.put(sequence, fragment)

    fun remove(sequence: Int) = fragments.remove(sequence)

    companion object {
        /** The probability a fragment must reach to match a label by default */
        val defaultProbability = FuzzyProbability.MAYBE
    }
}
