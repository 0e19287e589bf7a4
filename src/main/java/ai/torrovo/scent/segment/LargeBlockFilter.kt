/*
 * Removes every fragment whose element is not after and deeper than the document body, has a
 * negative top or left, or exceeds 1000 wide or 2000 tall.
 */
package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.DocumentFragment
import ai.torrovo.pulsar.dom.DocumentFragments
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.depth
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width

class LargeBlockFilter(conf: ImmutableConfig, label: String = "chain"): BlockFilter(conf, label) {
    override fun filter(fragments: DocumentFragments) {
        // A fragment is dropped when the check is false, so the check describes what survives.
        fragments.removeIf { !largeBlockFilter(it, fragments.document) }
    }

    /**
     * All six conditions must hold. For example, an element at top -5 is removed whatever its
     * size.
     */
    private fun largeBlockFilter(fragment: DocumentFragment, document: FeaturedDocument): Boolean {
        val ele = fragment.element
        return ele.sequence > document.body.sequence
                && ele.depth > document.body.depth
                && ele.top >=0
                && ele.left >= 0
                && ele.width <= 1000
                && ele.height <= 2000
    }
}
