/*
 * Returns the focused view of the node's owner document, not of the node itself, as a Rectangle.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import java.awt.Rectangle
import org.jsoup.nodes.Node

private object NodeExtFocusedView: (Node)->Rectangle {
    override fun invoke(it: Node): Rectangle {
        return it.ownerDocument.calcFocusedView()
    }
}
