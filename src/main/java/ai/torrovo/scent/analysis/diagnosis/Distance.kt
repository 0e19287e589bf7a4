/*
 * Pairs two integer indices with a distance and its type, defaulting to UNKNOWN.
 */
package ai.torrovo.scent.analysis.diagnosis

data class Distance(
    val i: Int, val j: Int, val distance: Double, val type: DistanceType = DistanceType.UNKNOWN
)
