/*
 * Lets implementers compute distances with a Commons Math DistanceMeasure on raw double arrays,
 * returning 0.0 at once when both sides are the same object.
 */
package ai.torrovo.scent.ml

import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.ml.distance.DistanceMeasure

interface HasDistance {
    val measure: DistanceMeasure

    fun distance(p1: RealVector, p2: RealVector): Double {
        if (p1 === p2) {
            return 0.0
        }

        // dataRef exposes the backing array without copying; other vector types are copied by
        // toArray.
        val a1 = if (p1 is ArrayRealVector) p1.dataRef else p1.toArray()
        val a2 = if (p2 is ArrayRealVector) p2.dataRef else p2.toArray()

        return measure.compute(a1, a2)
    }

    fun distance(p1: ArrayRealVector, p2: ArrayRealVector): Double {
        // A shared backing array means identical data, so the measure is skipped.
        if (p1.dataRef === p2.dataRef) {
            return 0.0
        }

        return measure.compute(p1.dataRef, p2.dataRef)
    }
}
