package ai.torrovo.pulsar.common

import com.google.common.collect.LinkedHashMultiset
import com.google.common.collect.Multiset

/**
 * Counts how often each element was added; iterates each element as many times as it was added,
 * in the order elements were first added.
 * */
class Frequency<T>(
    val name: String = "",
    private val counter: Multiset<T> = LinkedHashMultiset.create()
) : MutableCollection<T> by counter {

    /** The number of adds, counting repeats */
    val totalFrequency: Int get() = counter.size

    fun count(element: T): Int = counter.count(element)

    fun elementSet(): MutableSet<T> = counter.elementSet()

    fun entrySet(): MutableSet<Multiset.Entry<T>> = counter.entrySet()

    /** The entry of the most frequent element, the first added on a tie; throws if empty */
    val mostEntry: Multiset.Entry<T> get() = requireNotNull(counter.entrySet().maxByOrNull { it.count }) { "Frequency $name is empty" }

    /** The entry of the least frequent element, the first added on a tie; throws if empty */
    val leastEntry: Multiset.Entry<T> get() = requireNotNull(counter.entrySet().minByOrNull { it.count }) { "Frequency $name is empty" }

    /** The most frequent element */
    val mode: T get() = mostEntry.element

    /** The share of the adds taken by the mode, in [0, 1] */
    fun getModePercentage(): Double = if (isEmpty()) 0.0 else 1.0 * mostEntry.count / totalFrequency

    /**
     * Maps each distinct element to its rank by frequency, 0 for the most frequent.
     * */
    fun ordinalMap(): Map<T, Int> {
        return counter.entrySet().sortedByDescending { it.count }.mapIndexed { i, e -> e.element to i }.toMap()
    }

    fun toReport(prefix: String = "", postfix: String = ""): String {
        return counter.entrySet().sortedByDescending { it.count }
            .joinToString("\n", prefix, postfix) { "${it.element}\t${it.count}" }
    }

    override fun toString() = counter.toString()
}
