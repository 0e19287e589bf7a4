/*
 * Ignores its node argument and always returns 0.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

/**
 * The number of components.
 * */
private object NodeExtNumComponents: (Node)->Int {
    override fun invoke(it: Node): Int {
        return 0
    }
}
