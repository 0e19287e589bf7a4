/*
 * Holds a node's URL and feature vector, reading sequence, position and size from fixed feature
 * indexes; nodes sort by URL, then sequence.
 */
package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.features.defined.HEIGHT
import ai.torrovo.pulsar.dom.features.defined.LEFT
import ai.torrovo.pulsar.dom.features.defined.SEQ
import ai.torrovo.pulsar.dom.features.defined.TOP
import ai.torrovo.pulsar.dom.features.defined.WIDTH
import org.apache.commons.math3.linear.RealVector

class TinyNode(
    val url: String,
    val features: RealVector
): Comparable<TinyNode> {
    /**
     * The stored double is truncated toward zero.
     */
    val sequence: Int get() = features[SEQ].toInt()
    val top: Double get() = features[TOP]
    val left: Double get() = features[LEFT]
    val width: Double get() = features[WIDTH]
    val height: Double get() = features[HEIGHT]

    val x get() = left
    val y get() = top

    override fun compareTo(other: TinyNode): Int {
        val b = url.compareTo(other.url)
        if (b != 0) return b
        // Subtraction carries the sign: with equal URLs, sequence 3 against 7 returns -4.
        return sequence - other.sequence
    }
}
