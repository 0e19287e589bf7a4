/*
 * Kinds of distance a Distance can carry; UNKNOWN applies when none is given.
 */
package ai.torrovo.scent.analysis.diagnosis

enum class DistanceType {
    CENTROID,
    FARTHEST,
    NEAREST,
    DIAMETER,
    UNKNOWN
}
