package ai.torrovo.scent.gui

import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent

/**
 * Fills a corner of a scroll pane where the rulers meet.
 * */
class Corner : JComponent() {
    override fun paintComponent(g: Graphics) {
        g.color = Color(230, 163, 4)
        g.fillRect(0, 0, width, height)
    }
}
