/*
 * Holds a feature vector along with its label, text and source URL. Equality compares both the
 * coordinates and the text, while the hash uses only the text, so equal points always share a
 * hash.
 */
package ai.torrovo.scent.ml

import org.apache.commons.math3.linear.ArrayRealVector

/**
 * <p>
 * Represents a point with features and the corresponding text.
 * </p>
 * */
open class TextPoint(
        val label: String,
        features: DoubleArray,
        val text: String,
        val url: String,
        clone: Boolean = false
): ArrayRealVector(features, clone) {
    var centroidDistance: Double = -1.0

    constructor(label: String, point: ArrayRealVector, text: String, url: String, clone: Boolean = false)
            : this(label, point.dataRef, text, url, clone)

    override fun equals(other: Any?): Boolean {
        return other is TextPoint && dataRef.contentEquals(other.dataRef) && other.text == text
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }
}
