package ai.torrovo.pulsar.common.math.geometric

import java.awt.Dimension
import java.awt.Rectangle

operator fun Rectangle.component1() = x
operator fun Rectangle.component2() = y
operator fun Rectangle.component3() = width
operator fun Rectangle.component4() = height

operator fun Dimension.component1() = width
operator fun Dimension.component2() = height

/**
 * The area, 0 for an empty rectangle (java.awt may give a negative width or height for an empty
 * intersection).
 * */
val Rectangle.area: Int get() = if (width <= 0 || height <= 0) 0 else width * height

val Rectangle.str: String get() = "$x $y $width $height"

/**
 * The overlap similarity of two rectangles: the area of their intersection over the area of their
 * union, in [0, 1].
 * */
fun sim(r1: Rectangle, r2: Rectangle): Double {
    val i = r1.intersection(r2).area
    val u = r1.area + r2.area - i
    return if (u <= 0) 0.0 else 1.0 * i / u
}

/**
 * Tests which edge or center line two rectangles share, within [tolerance] pixels; horizontal
 * edges are tested before vertical ones.
 * */
fun testAlignment(r1: Rectangle, r2: Rectangle, tolerance: Int = 0): AlignType {
    fun eq(a: Int, b: Int) = kotlin.math.abs(a - b) <= tolerance
    return when {
        eq(r1.y, r2.y) -> AlignType.TOP
        eq(r1.y + r1.height, r2.y + r2.height) -> AlignType.BOTTOM
        eq(r1.centerY.toInt(), r2.centerY.toInt()) -> AlignType.CENTER_Y
        eq(r1.x, r2.x) -> AlignType.LEFT
        eq(r1.x + r1.width, r2.x + r2.width) -> AlignType.RIGHT
        eq(r1.centerX.toInt(), r2.centerX.toInt()) -> AlignType.CENTER_X
        else -> AlignType.NONE
    }
}
