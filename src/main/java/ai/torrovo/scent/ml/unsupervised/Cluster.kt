/*
 * Holds a mutable list of labelled points with a distortion and a score. Clusters sort by label,
 * and order is the negated distortion, so a lower distortion gives a higher order.
 */
package ai.torrovo.scent.ml.unsupervised

import java.util.Random

import org.apache.commons.math3.linear.RealVector

open class Cluster<T: RealVector>(
        val points: MutableList<T> = mutableListOf(),
        val label: Int = 0): Comparable<Cluster<T>> {

    open var distortion: Double = .0

    open var score: Double = .0

    open val order: Double get() = -distortion

    private val random = Random()

    val size get() = points.size

    val first get() = points.first()

    val last get() = points.last()

    /**
     * Throws when the cluster is empty, because nextInt needs a positive bound.
     */
    val sample get() = points[random.nextInt(size)]

    fun isEmpty() = points.isEmpty()

    fun isNotEmpty() = points.isNotEmpty()

    override fun toString() = "#$label"

    override fun compareTo(other: Cluster<T>) = label - other.label
}
