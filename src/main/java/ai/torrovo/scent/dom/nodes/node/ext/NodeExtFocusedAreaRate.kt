/*
 * Wraps Node.calcFocusedAreaRate as a (Node) -> Double function object.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

private object NodeExtFocusedAreaRate: (Node)->Double {
    override fun invoke(it: Node): Double {
        return it.calcFocusedAreaRate()
    }
}
