/*
 * Returns 0 for every node, and the node is never read.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

private object ContentBytes: (Node) -> Int {
    override fun invoke(element: Node): Int {
        return 0
    }
}
