package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.findFirstAncestor
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * The first ancestor that frames the node without adding other content
 * */
private object BestFrame: (Node) -> Element? {
    override fun invoke(node: Node): Element? {
        // Null means no ancestor within three levels passed the filter.
        return node.findFirstAncestor(BestFrameFilter(node))
    }
}

fun Node.calcBestFrame() = BestFrame(this)
