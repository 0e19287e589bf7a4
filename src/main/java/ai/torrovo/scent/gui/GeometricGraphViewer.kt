/*
 * Builds a Swing panel that shows directed geometric graphs and lines on a ScrollableCanvas inside
 * a scroll pane, with Rule headers along the top and left and a "cm" toggle in the upper-left
 * corner. Toggling the button switches both rulers between metric and non-metric. It then passes
 * the new ruler increment to the canvas as its scroll step. The companion functions open a
 * maximized window holding one viewer.
 */
package ai.torrovo.scent.gui

import ai.torrovo.scent.dom.nodes.DirectedGeometricGraph
import java.awt.Color
import java.awt.Font
import java.awt.Frame
import java.awt.Insets
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.awt.geom.Line2D
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JToggleButton
import javax.swing.ScrollPaneConstants
import javax.swing.WindowConstants

/**
 * Shows geometric graphs and lines on a scrollable canvas with rulers.
 */
class GeometricGraphViewer(
    graphs: Iterable<DirectedGeometricGraph> = listOf(),
    lines: Iterable<Line2D> = listOf()
): JPanel(), ItemListener {
    private val columnView = Rule(Rule.HORIZONTAL, true)
    private val rowView = Rule(Rule.VERTICAL, true)
    private val isMetric: JToggleButton
    private val canvas: ScrollableCanvas

    init {
        layout = BoxLayout(this, BoxLayout.LINE_AXIS)
        val buttonCorner = JPanel()
        // The toggle starts selected, which matches both rulers being built with the metric flag
        // set to true.
        isMetric = JToggleButton("cm", true).apply { font = Font("SansSerif", Font.PLAIN, 11); margin = Insets(2, 2, 2, 2) }
        isMetric.addItemListener(this)
        buttonCorner.add(isMetric)
        // The canvas starts with the metric ruler increment as its scroll step, so it agrees with
        // the initial toggle state.
        canvas = ScrollableCanvas(graphs, lines, columnView.increment)
        val canvasPanel = JScrollPane(canvas).apply { viewportBorder = BorderFactory.createLineBorder(Color.black) }
        // Both rulers take the canvas's preferred size so the headers span the same extent as the
        // scrolled content.
        columnView.preferredWidth = canvas.preferredWidth
        rowView.preferredHeight = canvas.preferredHeight
        canvasPanel.setColumnHeaderView(columnView)
        canvasPanel.setRowHeaderView(rowView)
        canvasPanel.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, buttonCorner)
        canvasPanel.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, Corner())
        canvasPanel.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, Corner())
        add(canvasPanel)
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
    }

    override fun itemStateChanged(e: ItemEvent) {
        if (e.stateChange == ItemEvent.SELECTED) {
            rowView.setIsMetric(true)
            columnView.setIsMetric(true)
        }
        else {
            rowView.setIsMetric(false)
            columnView.setIsMetric(false)
        }
        // This reads the increment only after both rulers are switched, so the canvas scroll step
        // follows the newly chosen unit.
        canvas.maxUnitIncrement = rowView.increment
    }

    companion object {
        fun showGraphs(graphs: Iterable<DirectedGeometricGraph>) {
            show(graphs, listOf())
        }

        fun showLines(lines: Iterable<Line2D>) {
            show(listOf(), lines)
        }

        fun show(
            graphs: Iterable<DirectedGeometricGraph> = listOf(),
            lines: Iterable<Line2D> = listOf()
        ) {
            // Create the window.
            val frame = JFrame("Page Graph Viewer")
            // Closing this window ends the whole JVM, along with any other open windows.
            frame.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
            frame.extendedState = Frame.MAXIMIZED_BOTH

            // Add content to the window.
            frame.contentPane = GeometricGraphViewer(graphs, lines).apply { isOpaque = true }

            // Display the window.
            frame.pack()
            // pack sizes the frame from its preferred sizes before it is shown.
            frame.isVisible = true
        }
    }
}
