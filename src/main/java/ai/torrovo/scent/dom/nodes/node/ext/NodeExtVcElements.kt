/*
 * Returns 0 for every node without reading it, also through calcVcElements.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import org.jsoup.nodes.Node

/**
 * The number of vc elements.
 * */
private object NodeExtVcElements: (Node)->Int {
    override fun invoke(it: Node): Int {
        return 0
    }
}

fun Node.calcVcElements() = NodeExtVcElements(this)
