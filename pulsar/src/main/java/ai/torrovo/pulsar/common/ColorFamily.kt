package ai.torrovo.pulsar.common

import java.awt.Color

/**
 * Palettes to mark nodes with, light to dark.
 * */
object ColorFamily {
    val blueColors = listOf(0xE3F2FD, 0xBBDEFB, 0x90CAF9, 0x64B5F6, 0x42A5F5, 0x2196F3, 0x1E88E5, 0x1976D2, 0x1565C0, 0x0D47A1).map { Color(it) }

    val greenColors = listOf(0xE8F5E9, 0xC8E6C9, 0xA5D6A7, 0x81C784, 0x66BB6A, 0x4CAF50, 0x43A047, 0x388E3C, 0x2E7D32, 0x1B5E20).map { Color(it) }

    /** Three reds, well apart */
    val redColors3 = listOf(0xEF9A9A, 0xF44336, 0xB71C1C).map { Color(it) }
}

