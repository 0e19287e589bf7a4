/*
 * Renders directed geometric graphs built over DOM nodes onto a Swing label meant to sit inside a
 * scroll pane. Painting runs in layers through paint: the label's own background, an optional
 * grid, then for each graph its vertex labels, its coloured edges and outlines of the coloured
 * elements of its owning document, and finally any extra lines. The public flags are read on every
 * paint, so changing one takes effect at the next repaint. The Scrollable methods and the drag
 * listener control how the surrounding viewport steps and follows the mouse.
 */
package ai.torrovo.scent.gui

import ai.torrovo.pulsar.common.ColorFamily
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.common.math.geometric.toIntPoint
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.caption
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.nodes.node.ext.numTextNodes
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import ai.torrovo.scent.analysis.corpus.isComponent
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.DirectedGeometricGraph
import ai.torrovo.scent.dom.nodes.NodeVertex
import ai.torrovo.scent.dom.nodes.node.ext.captionDocFrequency
import ai.torrovo.scent.dom.nodes.node.ext.color
import ai.torrovo.scent.dom.nodes.node.ext.isColored
import ai.torrovo.scent.dom.nodes.node.ext.isLocallyConstant
import ai.torrovo.scent.dom.nodes.node.ext.textDocFrequency

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import java.awt.geom.Line2D

import javax.swing.JLabel
import javax.swing.Scrollable
import javax.swing.SwingConstants

import org.jsoup.nodes.Document
import org.jsoup.nodes.TextNode

/**
 * Each graph's vertices carry a DOM node and a location, and those coordinates are drawn directly
 * as pixel positions; lines are extra shapes painted on top of everything else.
 */
class ScrollableCanvas(
    val graphs: Iterable<DirectedGeometricGraph>,
    val lines: Iterable<Line2D> = listOf(),
    var maxUnitIncrement: Int = 1,
    val options: HarvestOptions = HarvestOptions.create(VolatileConfig())
) : JLabel(), Scrollable, MouseMotionListener {

    private var missingPicture = true
    val screenSize = Toolkit.getDefaultToolkit().screenSize
    val preferredWidth = screenSize.width
    /**
     * The canvas asks for the full screen width and twice the screen height, so a viewport will
     * normally need vertical scrolling.
     */
    val preferredHeight = screenSize.height * 2

    var drawNodeName = true
    var drawNodeText = false
    var drawEdges = true
    /**
     * Caps how many graphs paint draws, taken from the start of the graphs iterable.
     */
    var maxGraphs = 100
    var showGrid = true
    /**
     * When true, edge endpoints are passed through align with the grid cell size before drawing.
     */
    var align = false
    var gridWidth = FeaturedDocument.primaryGridDimension.width
    var gridHeight = FeaturedDocument.primaryGridDimension.height

    init {
        if (icon == null) {
            missingPicture = true
            text = "No picture found."
            horizontalAlignment = SwingConstants.CENTER
            isOpaque = true
            background = Color.white
        }
        // Setting preferredSize here is what getPreferredScrollableViewportSize later reports.
        preferredSize = Dimension(preferredWidth, preferredHeight)
        horizontalAlignment = SwingConstants.RIGHT
        verticalAlignment = SwingConstants.TOP
        autoscrolls = true

        // Registering itself is what lets mouseDragged below receive drag events and scroll the
        // viewport.
        addMouseMotionListener(this)

        graphs.forEach { graph ->
            println("""Drawing graph $graph, vertices: ${graph.vertexSet().size}, edges: ${graph.edgeSet().size}""")
        }
    }

    /**
     * super.paint runs first so the label's background and text are underneath; the grid, graphs
     * and lines are then drawn over them in that order.
     */
    override fun paint(graphics: Graphics) {
        super.paint(graphics)
        val g = graphics as Graphics2D

        if (showGrid) {
            drawGrid(g)
        }

        // The index is passed on because only the first graph gets text labels and each index
        // picks its own edge colour.
        graphs.take(maxGraphs).forEachIndexed { i, graph ->
            drawGraph(i, graphs.count(), graph, g)

            // The owning document is reached through the graph's source vertex; a graph without a
            // source, data or node draws no element outlines.
            graph.source?.data?.node?.ownerDocument()?.let { doc -> drawColoredElements(doc, g) }
        }

        lines.forEach { g.draw(it) }
    }

    /**
     * Each step draws only the top and left edge of one cell, starting at 0 and stepping by the
     * cell size until past the component's width and height, so the cells tile the whole visible
     * area; a cell size of 1 or less disables the grid.
     */
    private fun drawGrid(g: Graphics2D) {
        if (gridWidth > 1 && gridHeight > 1) {
            g.color = Color(16775920)

            g.stroke = BasicStroke() // we go back to normal line.

            for (x in 0..width step gridWidth) {
                for (y in 0..height step gridHeight) {
                    g.drawLine(x, y, x + gridWidth, y)
                    g.drawLine(x, y, x, y + gridHeight)
                }
            }
        }
    }

    private fun drawGraph(i: Int, nGraphs: Int, graph: DirectedGeometricGraph, g: Graphics2D) {
        g.color = Color.DARK_GRAY

        val vertices = graph.vertexSet()
        drawVertices(i, nGraphs, g, vertices)

        if (drawEdges) {
            drawEdges(i, g, graph)
        }
    }

    /**
     * Each label is drawn with its baseline at the vertex's x and y.
     */
    private fun drawVertices(i: Int, nGraphs: Int, g: Graphics2D, vertices: Collection<NodeVertex>) {
        vertices.forEach {
            val x = it.data.x
            val y = it.data.y
            var label = ""

            val node = it.data.node
            // For i above 0 the label stays empty, so later graphs show only their edges and nil
            // markers.
            if (i == 0 && node != null) {
                if (drawNodeName) {
                    label = if (node is TextNode) node.sequence.toString() else node.name
                    // A vertex that stands for several nodes gets the count appended, e.g. a "div"
                    // vertex over 3 nodes is labelled "div(3)".
                    if (it.data.nodes.size > 1) {
                        label += "(${it.data.nodes.size})"
                    }
                }

                if (drawNodeText) {
                    if (label.isNotBlank()) {
                        label += ' '
                    }
                    label += node.cleanText.take(10)
                    // The frequency is appended only when it falls between 0 and 10000 inclusive.
                    if (node.textDocFrequency in 0.0..10000.0) {
                        label += "(${node.textDocFrequency})"
                    }
                }
            }

            // Nil vertices always show a dot, overriding any name or text label.
            if (it.isNil) {
                label = "."
            }

            g.font = Font("Serif", Font.PLAIN, 12)
            g.drawString(label, x, y)
        }
    }

    private fun drawEdges(i: Int, g: Graphics2D, graph: DirectedGeometricGraph) {
        // The edge colour cycles through the green palette by graph index, so with 5 greens graph
        // 6 reuses the colour of graph 1.
        val edgeColor = ColorFamily.greenColors[i % ColorFamily.greenColors.size]
        g.color = edgeColor

        val stoke = g.stroke

        graph.edgeSet().forEach {
            val s = graph.getEdgeSource(it)
            val t = graph.getEdgeTarget(it)

            val start1 = s.data.location.toIntPoint()
            val end1 = t.data.location.toIntPoint()
            val (x1, y1) = if (align) start1.align(gridWidth, gridHeight) else start1
            val (x2, y2) = if (align) end1.align(gridWidth, gridHeight) else end1
            g.color = edgeColor
            // An edge turns light gray if the source node is locally constant; otherwise the
            // source's vertical source is checked, then its horizontal source, and the first
            // locally constant one found turns it gray.
            if (s.data.node?.isLocallyConstant == true) {
                g.color = Color.LIGHT_GRAY
            } else {
                val verticalSource = graph.getVerticalSource(s)
                val vsn = verticalSource?.data?.node
                if (vsn != null && vsn.isLocallyConstant) {
                    g.color = Color.LIGHT_GRAY
                } else {
                    val horizontalSource = graph.getHorizontalSource(s)
                    val hsn = horizontalSource?.data?.node
                    if (hsn != null && hsn.isLocallyConstant) {
                        g.color = Color.LIGHT_GRAY
                    }
                }
            }
            g.drawLine(x1, y1, x2, y2)

            g.stroke = stoke
        }
    }

    /**
     * Walks every node under body and outlines each coloured one in its own colour; nodes that are
     * components also get a caption with name, text node count, caption document frequency and
     * caption length.
     */
    private fun drawColoredElements(doc: Document, g: Graphics2D) {
        doc.body().forEach {
            if (it.isColored) {
                g.color = it.color
                g.drawRect(it.x, it.y, it.width, it.height)
                if (it.isComponent()) {
                    val text = "${it.name} (tn:${it.numTextNodes} cdf:${it.captionDocFrequency} len:${it.caption.length})"
                    g.drawString(text, it.x, it.y)
                }
            }
        }
    }

    /**
     * The cell rectangle runs from v1 to v2 horizontally and from v1 to v3 vertically, outlined in
     * the node's colour.
     */
    private fun drawStyledVertices(graph: DirectedGeometricGraph, g: Graphics2D) {
        graph.vertexSet().filter { it.data.node?.color != null }
            .forEach {
                val grid = graph.getGeneratedUnitGrid(it)
                if (grid != null) {
                    val color = it.data.node?.color ?: Color.LIGHT_GRAY
                    g.color = color
                    val x = grid.v1.data.x
                    val y = grid.v1.data.y
                    val w = grid.v2.data.x - x
                    val h = grid.v3.data.y - y
                    g.drawRect(x, y, w, h)
                }
            }
    }

    override fun mouseMoved(e: MouseEvent) {

    }

    /**
     * A 1×1 rectangle at the pointer makes scrollRectToVisible scroll the enclosing viewport just
     * enough to keep the dragged point in view.
     */
    override fun mouseDragged(e: MouseEvent) {
        val r = Rectangle(e.x, e.y, 1, 1)
        scrollRectToVisible(r)
    }

    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    /**
     * Returns the distance to the next multiple of maxUnitIncrement along the scroll axis, so unit
     * scrolling snaps to that grid.
     */
    override fun getScrollableUnitIncrement(
        visibleRect: Rectangle, orientation: Int, direction: Int
    ): Int {
        val currentPosition = if (orientation == SwingConstants.HORIZONTAL) visibleRect.x else visibleRect.y

        // With an increment of 10, position 23 scrolls back 3 to 20, while position 20 is already
        // aligned (remainder 0) and scrolls back a full 10.
        if (direction < 0) {
            val newPosition = currentPosition - currentPosition / maxUnitIncrement * maxUnitIncrement
            return if (newPosition == 0) maxUnitIncrement else newPosition
        } else {
            // Forward from 23 gives (2 + 1) × 10 − 23 = 7, reaching 30; from 20 it gives a full
            // 10.
            return (currentPosition / maxUnitIncrement + 1) * maxUnitIncrement - currentPosition
        }
    }

    /**
     * A block step is one visible page minus one unit, so with a 600 pixel high view and an
     * increment of 1 it scrolls 599, keeping a strip of the old view on screen.
     */
    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int {
        return if (orientation == SwingConstants.HORIZONTAL)
            visibleRect.width - maxUnitIncrement
        else
            visibleRect.height - maxUnitIncrement
    }

    /**
     * Returning false for both axes keeps the canvas at its preferred size, so the viewport shows
     * scrollbars rather than stretching or shrinking it.
     */
    override fun getScrollableTracksViewportWidth(): Boolean {
        return false
    }

    override fun getScrollableTracksViewportHeight(): Boolean {
        return false
    }
}
