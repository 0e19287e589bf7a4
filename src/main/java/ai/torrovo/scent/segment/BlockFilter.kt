/*
 * Base for filters that prune a DocumentFragments collection in place: subclasses implement
 * filter, and report returns the counters map as text.
 */
package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.Reportable
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.DocumentFragments
import org.slf4j.LoggerFactory

abstract class BlockFilter(
        val conf: ImmutableConfig,
        val label: String = "filter"
): Reportable {
    val log = LoggerFactory.getLogger(BlockFilter::class.java)
    /**
     * Insertion-ordered, so report lists keys in the order they were first added.
     */
    val counters = linkedMapOf<String, Int>()

    abstract fun filter(fragments: DocumentFragments)

    override fun report(): String {
        return counters.toString()
    }
}
