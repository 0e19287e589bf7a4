package ai.torrovo.pulsar.common.math.geometric

import java.awt.Rectangle

/*
 * The plain function forms of Rectangle.area and Rectangle.str, kept in their own file: on the JVM
 * they have the same signatures as the properties' getters.
 * */

fun getArea(r: Rectangle): Int = r.area

fun getStr(r: Rectangle): String = r.str
