/*
 * Ignores its node argument and always returns -1.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

/**
 * The prediction, -1 by default.
 * */
private object NodeExtPrediction: (Node)->Int {
    override fun invoke(it: Node): Int {
        return -1
    }
}
