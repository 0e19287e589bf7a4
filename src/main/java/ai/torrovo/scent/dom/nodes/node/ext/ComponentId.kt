/*
 * Returns -1 for every node, and the node is never read.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

private object ComponentId: (Node) -> Int {
    override fun invoke(element: Node): Int {
        return -1
    }
}
