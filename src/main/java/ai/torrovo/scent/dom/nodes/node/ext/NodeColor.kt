/*
 * Returns java.awt.Color.WHITE for every node, and the node is never read.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import java.awt.Color
import org.jsoup.nodes.Node

private object NodeColor: (Node) -> Color {
    override fun invoke(element: Node): Color {
        return Color.WHITE
    }
}
