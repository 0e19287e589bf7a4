/*
 * Turns crawled PlainWebNode anchors into a tree linked by URL. buildTree gives each node an id,
 * links each node to the children whose URLs appear in the map, hangs every unclaimed node under a
 * root, then marks with "D" any node its parent does not list. Depth and path are recomputed on
 * each access by walking parent links. Equality, hashing and ordering all use that path.
 */
package ai.torrovo.scent.dom.web

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.common.ScentStringUtils
import ai.torrovo.scent.common.web.GeoAnchor
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicLong

class WebNode(
    val plainNode: PlainWebNode
): Comparable<WebNode> {

    var id = sequencer.incrementAndGet()
    var parentNode: WebNode? = null
    /**
     * Children are ordered and deduplicated by url, so a second child with the same URL is not
     * added.
     */
    val children = ConcurrentSkipListSet(compareBy(WebNode::url))
    val url get() = plainNode.anchor.url
    val name get() = plainNode.anchor.text
    val isRoot get() = parentNode == null
    val depth get() = getDepth(this)
    val path get() = getPath(this)
    val symbol get() = plainNode.symbol

    constructor(anchor: GeoAnchor, parentNode: WebNode? = null): this(PlainWebNode(anchor)) {
        this.parentNode = parentNode
    }

    fun toSlimNode(): SlimWebNode {
        // A node without a parent reports parent id 0, the same id createRoot gives the root.
        return SlimWebNode(id, parentNode?.id ?: 0, depth, children.size, path, symbol, url)
    }

    override fun hashCode(): Int {
        // The path follows parent links, so the hash changes whenever this node or an ancestor is
        // reattached.
        return path.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is WebNode && path == other.path
    }

    override fun compareTo(other: WebNode): Int {
        return path.compareTo(other.path)
    }

    override fun toString(): String {
        return toSlimNode().toString()
    }

    companion object {
        val sequencer = AtomicLong()
        const val PATH_DELIMITER = " > "
        const val ROOT_NAME = "Root"

        fun createRoot(): WebNode {
            return WebNode(
                GeoAnchor("", ROOT_NAME)
            ).also { it.id = 0 }
        }

        fun buildTree(nodes: Map<String, WebNode>, shortenNodeId: Boolean = false) {
            val logger = getLogger(WebNode::class)

            logger.info("Building tree from {} nodes", nodes.size)

            nodes.entries.forEach {
                val node = it.value
                // The id is the trailing number that findTailingLong reads from the URL, or -1
                // when it returns null.
                node.id = ScentStringUtils.findTailingLong(node.url)?:-1
            }

            if (shortenNodeId) {
                // Renumbers nodes from 10 in ascending id order; for example, ids 900, -1 and 42
                // become 12, 10 and 11.
                var i = 10L
                nodes.entries.sortedBy { it.value.id }.forEach {
                    val node = it.value
                    node.id = i++
                }
            }

            nodes.entries.forEachIndexed { i, it ->
                val node = it.value
                if (i % 5000 == 0) {
                    logger.info("Processing the {}th/{} node", i + 1, nodes.size)
                }
                // Only child anchors whose URL is a key in nodes are linked. A child listed by
                // several parents keeps the last one processed as parentNode but stays in every
                // parent's children set.
                node.plainNode.childAnchors.forEach { ca ->
                    val child = nodes[ca.url]
                    if (child != null) {
                        child.plainNode.parentUrl = node.url
                        child.parentNode = node
                        node.children.add(child)
                    } else {
                        logger.info("Child node not fetched | {} <- {}", ca.url, node.url)
                    }
                }
            }

            // find root nodes
            // it's unusual if you can find more than one root nodes.
            val root = nodes[""] ?: createRoot()
            // The filter checks parentUrl, which the linking loop set for every claimed child.
            nodes.entries.map { it.value }
                .filter { it.plainNode.parentUrl == null && it != root }
                .forEach {
                    it.parentNode = root
                    root.children.add(it)
                }

            require(root.parentNode == null)

            // mark nodes whose parent does not list them among its child anchors
            nodes.entries.map { it.value }
                .filter { it.parentNode != null }
                .map { it to it.parentNode!! }
                .forEach { (child, parent) ->
                    if (parent.plainNode.childAnchors.none { it.url == child.url }) {
                        // This catches nodes hung under the root above, unless the root's own
                        // child anchors list them.
                        child.plainNode.symbol = "D"
                    }
                }
        }

        private fun getDepth(categoryNode: WebNode): Int {
            var depth = 0
            var p = categoryNode.parentNode
            // Counts ancestor links, so the root is 0 and its direct child is 1.
            while (p != null) {
                ++depth
                p = p.parentNode
            }
            return depth
        }

        private fun getPath(node: WebNode): String {
            // A node named ROOT_NAME returns just that name whatever its parents are. Otherwise
            // the names are joined upward, for example "Root > Shoes > Boots".
            if (node.name == ROOT_NAME) {
                return node.name
            }

            val sb = StringBuilder(node.name)

            var p = node.parentNode
            while (p != null) {
                sb.insert(0, PATH_DELIMITER).insert(0, p.name)
                p = p.parentNode
            }

            return sb.toString()
        }
    }
}
