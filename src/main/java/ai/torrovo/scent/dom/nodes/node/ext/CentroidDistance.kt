/*
 * Wraps the node's calcCentroidDistance extension as a (Node) -> Double function.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

private object CentroidDistance: (Node) -> Double {
    override fun invoke(node: Node): Double {
        return node.calcCentroidDistance()
    }
}
