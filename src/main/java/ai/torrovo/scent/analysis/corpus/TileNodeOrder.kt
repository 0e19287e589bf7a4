/*
 * Orders four center coordinates lexicographically, treating differences within the default
 * Precision.equals tolerance as ties.
 */
package ai.torrovo.scent.analysis.corpus

import org.apache.commons.math3.util.Precision

data class TileNodeOrder(
        var pcenterY: Double,
        var pcenterX: Double,
        var centerY: Double,
        var centerX: Double
) : Comparable<TileNodeOrder> {
    override fun compareTo(other: TileNodeOrder): Int {
        var r = pcenterY - other.pcenterY
        if (Precision.equals(r, 0.0)) r = pcenterX - other.pcenterX
        if (Precision.equals(r, 0.0)) r = centerY - other.centerY
        if (Precision.equals(r, 0.0)) r = centerX - other.centerX
        // Returns the sign of the first untied difference: pcenterY tied and pcenterX 3.0 against
        // 5.0 gives -1.
        return Math.signum(r).toInt()
    }
}
