package ai.torrovo.pulsar.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.features.defined.HEIGHT
import ai.torrovo.pulsar.dom.features.defined.LEFT
import ai.torrovo.pulsar.dom.features.defined.TOP
import ai.torrovo.pulsar.dom.features.defined.WIDTH
import org.jsoup.nodes.Node
import java.awt.Rectangle

/*
 * The box of a node on the rendered page, in pixels, as the feature calculator read it from the
 * node's `vi` attribute (a text node's from its parent's `tv<index>`).
 * */

val Node.left: Int get() = getFeature(LEFT).toInt()

val Node.top: Int get() = getFeature(TOP).toInt()

val Node.width: Int get() = getFeature(WIDTH).toInt()

val Node.height: Int get() = getFeature(HEIGHT).toInt()

val Node.x: Int get() = left

val Node.y: Int get() = top

/** One past the right edge */
val Node.x2: Int get() = left + width

/** One past the bottom edge */
val Node.y2: Int get() = top + height

val Node.right: Int get() = x2

val Node.bottom: Int get() = y2

val Node.centerX: Int get() = left + width / 2

val Node.centerY: Int get() = top + height / 2

val Node.area: Int get() = width * height

val Node.rectangle: Rectangle get() = Rectangle(x, y, width, height)

/** The unique name with the box, for reports */
val Node.namedRect: String get() = "$uniqueName [$x $y $width $height]"
