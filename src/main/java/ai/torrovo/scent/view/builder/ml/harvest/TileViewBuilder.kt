/*
 * Builds an HTML debug view of a page's layout. It creates a new shell document, adds an info pane
 * fixed to the bottom with two links and a timestamp, and adds a right-floated stage holding
 * absolutely positioned boxes drawn from the source's geometry. The boxes mark the focused view,
 * the screen center and each tile, component or body node with positive width and height. The
 * source document is only read, and all output goes into the returned shell.
 */
package ai.torrovo.scent.view.builder.ml.harvest

import ai.torrovo.pulsar.common.math.geometric.component1
import ai.torrovo.pulsar.common.math.geometric.component2
import ai.torrovo.pulsar.common.math.geometric.component3
import ai.torrovo.pulsar.common.math.geometric.component4
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.exportPaths
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.scent.analysis.corpus.isComponent
import ai.torrovo.scent.dom.nodes.node.ext.focusedView
import ai.torrovo.scent.dom.nodes.node.ext.isBody
import ai.torrovo.scent.dom.nodes.node.ext.isTile
import ai.torrovo.scent.dom.nodes.node.ext.screenCenter
import org.apache.commons.lang3.StringUtils
import java.time.OffsetDateTime

class TileViewBuilder {
    fun build(document: FeaturedDocument): FeaturedDocument {
        // The view's location is the source location plus a ".tile.htm" suffix. Export paths are
        // copied so that the shell refers to the same output locations as the source.
        val result = FeaturedDocument.createShell(document.location + ".tile.htm")
        result.document.exportPaths = document.document.exportPaths

        run {
            val infoPane = result.body.appendElement("div")
            infoPane.appendElement("div").appendElement("a").attr("href", document.location).attr("target", "_blank").text("外部链接")
            // The second link points to the source's annotated view, read from its export paths.
            infoPane.appendElement("div").appendElement("a").attr("target", "_blank").attr("href", document.document.exportPaths.annotatedView.toString()).text("内部链接")
            infoPane.appendElement("div").text(OffsetDateTime.now().toString())
            infoPane.attr("style", "position: fixed; bottom: 0")
        }

        run {
            val stage = result.body.appendElement("div")
            stage.attr("style", "border: darkgreen 1px solid; float: right")

            run {
                val (x, y, w, h) = document.document.focusedView
                val style = "position: absolute; border: yellow 1px solid; left: ${x}px; top: ${y}px; width: ${w}px; height: ${h}px;"
                stage.appendElement("div").addClass("focused-view").attr("style", style)
            }

            run {
                val center = document.document.screenCenter
                val r = 3
                // This draws a 6px square centered on the screen center: with center (400, 300)
                // and r = 3, the box has left 397, top 297, width 6 and height 6.
                val style = "position: absolute; border: red 2px solid; left: ${center.x - r}px; top: ${center.y - r}px; width: ${r+r}px; height: ${r+r}px;"
                stage.appendElement("div").addClass("screen-center").attr("style", style)
            }

            document.document.forEach { node ->
                if (node.isTile() || node.isComponent() || node.isBody()) {
                    val (x, y, w, h) = listOf(node.left, node.top, node.width, node.height)

                    // A node whose width or height is zero or negative draws no box.
                    if (w > 0 && h > 0) {
                        // Only tiles get a hover title, cut by abbreviate to at most 200
                        // characters with an ellipsis. Body and component boxes carry none.
                        val title = if (node.isBody() || node.isComponent()) "" else StringUtils.abbreviate(node.cleanText, 200)
                        // Because of "border: inherit", each box takes the stage's dark green 1px
                        // solid border. Body and component boxes then change only the color.
                        var style = "position: absolute; border: inherit; left: ${x}px; top: ${y}px; width: ${w}px; height: ${h}px;"

                        if (node.isBody()) {
                            style += " margin-bottom: 200px; border-color: yellow;"
                        } else if (node.isComponent()) {
                            style += " border-color: lightblue;"
                        }
                        val ele = stage.appendElement("div").attr("style", style)
                        // An empty title means a body or component box, so no title attribute is
                        // set.
                        if (title != "") {
                            ele.attr("title", title)
                        }
                    }
                }
            }
        }

        return result
    }
}
