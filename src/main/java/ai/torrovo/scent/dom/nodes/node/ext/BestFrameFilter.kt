package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.depth
import ai.torrovo.pulsar.dom.nodes.node.ext.isVisible
import ai.torrovo.pulsar.dom.nodes.node.ext.numAnchors
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.nodes.node.ext.numTextNodes
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * Accepts a visible ancestor at most three levels above the node that holds the same
 * anchors and images and at most one more text node.
 * */
class BestFrameFilter(private val node: Node): (Element) -> Boolean {
    override fun invoke(ancestor: Element): Boolean {
        // Ancestors sit above the node, so the depth difference caps the search at three levels.
        // Equal anchor and image counts mean the ancestor adds no extra links or pictures.
        return ancestor.isVisible
                && node.depth - ancestor.depth <= 3
                && ancestor.numAnchors == node.numAnchors
                && ancestor.numImages == node.numImages
                && ancestor.numTextNodes <= node.numTextNodes + 1
    }
}
