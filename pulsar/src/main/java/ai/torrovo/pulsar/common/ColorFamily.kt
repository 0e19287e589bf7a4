package ai.torrovo.pulsar.common

import java.awt.Color

/**
 * Palettes to mark nodes and draw graphs with, dark to light, so the first colors show on a white canvas.
 * */
object ColorFamily {
    val blueColors = listOf(0x0D47A1, 0x1565C0, 0x1976D2, 0x1E88E5, 0x2196F3, 0x42A5F5, 0x64B5F6, 0x90CAF9, 0xBBDEFB, 0xE3F2FD).map { Color(it) }

    val greenColors = listOf(0x1B5E20, 0x2E7D32, 0x388E3C, 0x43A047, 0x4CAF50, 0x66BB6A, 0x81C784, 0xA5D6A7, 0xC8E6C9, 0xE8F5E9).map { Color(it) }

    /** Three reds, well apart */
    val redColors3 = listOf(0xEF9A9A, 0xF44336, 0xB71C1C).map { Color(it) }
}

