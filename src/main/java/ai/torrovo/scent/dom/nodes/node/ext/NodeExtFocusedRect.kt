/*
 * Wraps Node.calcFocusedRect as a function object that returns a Rectangle.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import java.awt.Rectangle
import org.jsoup.nodes.Node

private object NodeExtFocusedRect: (Node)->Rectangle {
    override fun invoke(it: Node): Rectangle {
        return it.calcFocusedRect()
    }
}
