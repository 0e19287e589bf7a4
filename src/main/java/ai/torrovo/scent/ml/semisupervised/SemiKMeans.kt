package ai.torrovo.scent.ml.semisupervised

import ai.torrovo.scent.ml.HasDistance
import ai.torrovo.scent.ml.NodePoint
import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.ml.distance.DistanceMeasure

/**
 * Seeded k-means with pairwise constraints: one cluster per seed, the seeds are the initial centroids.
 *
 * In each epoch the points are assigned greedily, the points closest to a centroid first. A cluster that would
 * break a cannot-link or must-link constraint, or is full, is skipped. When every cluster breaks a constraint,
 * [ConstraintViolationPolicy.ABANDON] leaves the point unassigned (label -1, a lonely point) and
 * [ConstraintViolationPolicy.DECAY] takes the cluster whose distance, multiplied by 1 + the number of violations,
 * is the smallest. Centroids are then recomputed as the means of their points; an empty cluster keeps its centroid.
 * The loop stops when no label changes, or after [SKMOptions.maxEpochs] epochs.
 * */
class SemiKMeans(val options: SKMOptions = SKMOptions.default) : HasDistance {
    override val measure: DistanceMeasure get() = options.measure

    /** The cluster label of each point, -1 for a lonely point */
    var labels = IntArray(0)
        private set
    var centroids = listOf<ArrayRealVector>()
        private set
    /** The sum of the squared distances of the assigned points to their centroids */
    var distortion = 0.0
        private set
    var epochs = 0
        private set
    /** The number of point assignments tried in all epochs */
    var numIterations = 0
        private set
    val numLonely get() = labels.count { it < 0 }
    val k get() = centroids.size

    fun fit(points: List<NodePoint>, seeds: List<NodePoint>): SemiKMeans {
        require(seeds.isNotEmpty()) { "At least one seed is required" }
        val dimension = seeds.first().dimension
        require(points.all { it.dimension == dimension }) { "Points and seeds must have the same dimension" }

        centroids = seeds.map { ArrayRealVector(it.dataRef, true) }
        labels = IntArray(points.size) { -1 }
        epochs = 0
        numIterations = 0

        while (epochs < options.maxEpochs) {
            ++epochs
            val newLabels = assign(points)
            val changed = !newLabels.contentEquals(labels)
            labels = newLabels
            updateCentroids(points)
            if (!changed) {
                break
            }
        }

        distortion = points.indices.filter { labels[it] >= 0 }
            .sumOf { val d = distance(points[it], centroids[labels[it]]); d * d }

        return this
    }

    /**
     * The points of the cluster with the given label.
     * */
    fun pointsOf(points: List<NodePoint>, label: Int): List<NodePoint> {
        return points.filterIndexed { i, _ -> labels[i] == label }
    }

    private fun assign(points: List<NodePoint>): IntArray {
        val newLabels = IntArray(points.size) { -1 }
        val members = Array(k) { mutableListOf<Int>() }
        val distances = points.map { p -> DoubleArray(k) { c -> distance(p, centroids[c]) } }
        // the points closest to a centroid choose first
        val order = points.indices.sortedBy { distances[it].minOrNull() ?: 0.0 }

        for (i in order) {
            ++numIterations
            val candidates = (0 until k).sortedBy { distances[i][it] }
            var chosen = -1
            var bestPenalized = Double.MAX_VALUE
            var bestPenalizedCluster = -1
            for (c in candidates) {
                val violations = countViolations(points, i, c, members, newLabels)
                if (violations == 0) {
                    chosen = c
                    break
                }

                val penalized = distances[i][c] * (1 + violations)
                if (penalized < bestPenalized) {
                    bestPenalized = penalized
                    bestPenalizedCluster = c
                }
            }

            if (chosen < 0 && options.constraintViolationPolicy == ConstraintViolationPolicy.DECAY) {
                chosen = bestPenalizedCluster
            }

            if (chosen >= 0) {
                newLabels[i] = chosen
                members[chosen].add(i)
            }
        }

        return newLabels
    }

    private fun countViolations(points: List<NodePoint>, i: Int, c: Int, members: Array<MutableList<Int>>, newLabels: IntArray): Int {
        val p = points[i]
        var violations = 0
        if (members[c].size >= options.capacity) {
            ++violations
        }
        if (options.enableCannotLinks) {
            violations += members[c].count { options.cannotLink(p, points[it]) }
        }
        if (options.enableMustLinks) {
            violations += points.indices.count { j -> newLabels[j] >= 0 && newLabels[j] != c && options.mustLink(p, points[j]) }
        }
        return violations
    }

    private fun updateCentroids(points: List<NodePoint>) {
        centroids = centroids.mapIndexed { c, old ->
            val members = points.filterIndexed { i, _ -> labels[i] == c }
            if (members.isEmpty()) old else {
                val sum = ArrayRealVector(old.dimension)
                members.forEach { sum.combineToSelf(1.0, 1.0, it) }
                sum.mapDivideToSelf(members.size.toDouble()) as ArrayRealVector
            }
        }
    }
}
