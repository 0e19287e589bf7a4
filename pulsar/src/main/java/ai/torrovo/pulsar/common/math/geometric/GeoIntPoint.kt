package ai.torrovo.pulsar.common.math.geometric

import java.awt.Point
import kotlin.math.roundToInt

/**
 * An immutable integer point, usable as a map key.
 * */
data class GeoIntPoint(val x: Int, val y: Int) : Comparable<GeoIntPoint> {
    override fun compareTo(other: GeoIntPoint): Int {
        val r = y - other.y
        return if (r == 0) x - other.x else r
    }

    /**
     * The nearest point of the grid of cells [w] by [h].
     * */
    fun align(w: Int, h: Int) = GeoIntPoint((1.0 * x / w).roundToInt() * w, (1.0 * y / h).roundToInt() * h)

    override fun toString() = "($x, $y)"
}

fun Point.toIntPoint() = GeoIntPoint(x, y)
