package ai.torrovo.scent.analysis.diagnosis

import org.apache.commons.math3.util.FastMath

/**
 * The elbow method is a heuristic used in interpreting the percentage of variance explained as a function of the number
 * of clusters.
 * */
class ElbowOfDistortions(
    val distortions: List<Distortion> = listOf()
) {
    /**
     * Return the cluster number corresponding to the distortion knee point
     * */
    val kneePoint get(): Int {
        val mds = distortions.map { it.meanDistortion }
        // Each angle spans three consecutive means, so fewer than three distortions yields no
        // angles.
        val angles = mds.windowed(3).map { (d1, d2, d3) -> getAngle(d1, d2, d3) }
        // The smallest angle belongs to the middle point of its window, hence the +1.
        return (1 + (angles.withIndex().minByOrNull { it.value }?.index ?: 0)).coerceAtMost(distortions.size - 1)
    }

    private fun getAngle(y1: Double, y2: Double, y3: Double): Double {
        return FastMath.atan(y2 - y1) + FastMath.atan(1 / (y3 - y2))
    }
}
