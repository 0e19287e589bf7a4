package ai.torrovo.scent.gui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import javax.swing.JComponent

/**
 * A ruler beside a scrolled canvas: ticks every unit (centimeters or inches) with the unit number on the long ones.
 * */
class Rule(val orientation: Int, isMetric: Boolean) : JComponent() {
    var isMetric = isMetric
        private set

    /** Pixels per unit: a centimeter or an inch */
    private var units = 0

    /** The scroll step: one unit */
    var increment = 0
        private set

    var preferredWidth: Int
        get() = preferredSize.width
        set(value) { preferredSize = Dimension(value, SIZE) }

    var preferredHeight: Int
        get() = preferredSize.height
        set(value) { preferredSize = Dimension(SIZE, value) }

    init {
        setIncrementAndUnits()
    }

    fun setIsMetric(isMetric: Boolean) {
        this.isMetric = isMetric
        setIncrementAndUnits()
        repaint()
    }

    private fun setIncrementAndUnits() {
        val dpi = if (GraphicsEnvironment.isHeadless()) 96 else Toolkit.getDefaultToolkit().screenResolution
        units = if (isMetric) (dpi / INCH_IN_CM).toInt() else dpi
        increment = units
    }

    override fun paintComponent(g: Graphics) {
        val clip = g.clipBounds
        g.color = BACKGROUND
        g.fillRect(clip.x, clip.y, clip.width, clip.height)
        g.font = Font("SansSerif", Font.PLAIN, 10)
        g.color = Color.black

        val horizontal = orientation == HORIZONTAL
        val from = if (horizontal) clip.x else clip.y
        val to = from + if (horizontal) clip.width else clip.height
        // ticks every half unit, the long ones (even halves) labeled with the unit number
        var half = from * 2 / units
        while (half * units / 2 < to) {
            val position = half * units / 2
            val isUnit = half % 2 == 0
            val length = if (isUnit) 10 else 5
            // the origin is labeled with the unit name
            val label = if (half == 0) (if (isMetric) "cm" else "in") else (half / 2).toString()
            if (horizontal) {
                g.drawLine(position, SIZE - 1, position, SIZE - length - 1)
                if (isUnit) g.drawString(label, position + 2, 21)
            } else {
                g.drawLine(SIZE - 1, position, SIZE - length - 1, position)
                if (isUnit) g.drawString(label, 9, position + 12)
            }
            half++
        }
    }

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
        const val SIZE = 35
        private const val INCH_IN_CM = 2.54
        private val BACKGROUND = Color(230, 163, 4)
    }
}
