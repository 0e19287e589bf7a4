/*
 * A feature vector with an integer label (default 0), built from a raw array or another vector's
 * data.
 */
package ai.torrovo.scent.ml

import org.apache.commons.math3.linear.ArrayRealVector

open class DetachedNodePoint: ArrayRealVector {
    var label: Int = 0

    constructor(point: DoubleArray, clone: Boolean = false): super(point, clone)

    constructor(point: ArrayRealVector, clone: Boolean = false): this(point.dataRef, clone)
}
