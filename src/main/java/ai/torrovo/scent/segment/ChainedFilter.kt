/*
 * Runs each wrapped filter in turn on the same fragments.
 */
package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.DocumentFragments

class ChainedFilter(conf: ImmutableConfig, private val filters: Iterable<BlockFilter>, label: String = "chain"): BlockFilter(conf, label) {
    override fun filter(fragments: DocumentFragments) {
        // Order matters, since each filter sees what earlier ones removed.
        filters.forEach { it.filter(fragments) }
    }
}
