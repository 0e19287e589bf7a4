/*
 * Measures how the clusters of one group relate to each other once diagnose is called. Each
 * cluster gets a NodeClusterDiagnotor, and their centroids are gathered into a size-by-size
 * distance matrix. From that matrix and the per-pair point-distance summaries, it builds sorted
 * neighbor lists in distanceSummary. All results live in shared mutable fields indexed by a
 * cluster's position in clusterGroup.clusters, so the index-based views line up only because every
 * list is built in that same order.
 */
package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.scent.analysis.AutoMiningResult
import ai.torrovo.scent.ml.HasDistance
import ai.torrovo.scent.ml.fillSymmetricalMatrix
import ai.torrovo.scent.ml.unsupervised.Cluster
import ai.torrovo.scent.ml.unsupervised.HasCentroid
import ai.torrovo.scent.ml.unsupervised.NodeCluster
import ai.torrovo.scent.ml.unsupervised.NodeClusterGroup
import org.apache.commons.math3.linear.Array2DRowRealMatrix
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.stat.descriptive.SummaryStatistics
import org.apache.commons.math3.stat.descriptive.SynchronizedSummaryStatistics
import org.perf4j.slf4j.Slf4JStopWatch
import kotlin.math.max

/**
 * Diagnoses the clusters of a node cluster group
 * */
class ClusterTaskDiagnotor(
    val miningResult: AutoMiningResult,
    val clusterGroup: NodeClusterGroup<out NodeCluster>,
    val suggestSampleSize: Int = 40
) : HasDistance, HasCentroid {
    private val logger = getLogger(this)
    private val timingLogger = getLogger(this, ".Timing")
    /**
     * Null unless the timing logger is at debug level, so every stopWatch?.lap call is skipped
     * otherwise.
     */
    private val stopWatch: Slf4JStopWatch? = if (timingLogger.isDebugEnabled) Slf4JStopWatch(timingLogger) else null

    val size = clusterGroup.size
    val documentSize get() = miningResult.size
    val qualifiedRate = 0.1
    /**
     * At least 2. For example, 50 documents give 0.1 * 50 = 5.0, while 10 documents give 1.0,
     * which is raised to 2.0.
     */
    val qualifiedSize get() = max(qualifiedRate * documentSize, 2.0)

    override val measure: DistanceMeasure = miningResult.portalUrl.hOptions.measure

    val inspectors = mutableListOf<NodeClusterDiagnotor>()
    val centroids = mutableListOf<RealVector>()

    /**
     * Null while inspectors is empty, that is, before diagnose has run or for an empty group.
     */
    val widestCluster get() = inspectors.maxByOrNull { it.diameter }

    /**
     * Negates the truncated score, so a score of 3.7 gives -3, and sorting by order ascending puts
     * higher-scoring groups first.
     */
    val order get() = -clusterGroup.score.toDouble().toInt()

    /**
     * Row and column i refer to the i-th entry of centroids and inspectors.
     */
    val pairwiseCentroidDistances by usfLazy { Array2DRowRealMatrix(size, size) }
    val pairwiseClusterDistancesSummary = mutableMapOf<Pair<Int, Int>, SummaryStatistics>()

    val pairwiseNeighborsByCentroid = mutableListOf<Distance>()
    val pairwiseNeighborsByNearestPoints = mutableListOf<Distance>()
    val pairwiseNeighborsByFarthestPoints = mutableListOf<Distance>()

    val distanceSummary = mutableMapOf<DistanceType, List<Distance>>()

    /**
     * Calculate the inspectors for clusters, call it manually
     * */
    fun diagnose() {
        // An empty group leaves every result field empty.
        if (clusterGroup.isEmpty()) {
            return
        }

        stopWatch?.start("diagnose")

        // mapTo appends to the existing list, so calling diagnose a second time duplicates
        // inspectors and centroids; it is meant to be called once.
        clusterGroup.clusters.mapTo(inspectors) { NodeClusterDiagnotor(it, suggestSampleSize, measure) }

        // diagnose each cluster
        inspectors.forEach { it.diagnose() }

        stopWatch?.lap("Inspector.diagnose")

        // Centroids are read only after each inspector has diagnosed, in cluster order, which the
        // matrix indices rely on.
        inspectors.mapTo(centroids) { it.centroid }

        fillSymmetricalMatrix(centroids, pairwiseCentroidDistances) { p1, p2 -> distance(p1, p2) }

        stopWatch?.lap("SymmetricalMatrix")

        calculatePairwiseNearestClusterNeighbors()

        // ignored because it takes too much time
        val diagnoseLevel = 100
        logger.debug("PairwiseClusterDistancesSummary is ignored because it takes too much time")
    }

    private fun calculatePairwiseClusterDistancesSummary() {
        // Only pairs with i < j are computed, and the same summary object is stored under both (i,
        // j) and (j, i), so the map is symmetric without doubling the work.
        clusterGroup.clusters.forEachIndexed { i, c1 ->
            clusterGroup.clusters.forEachIndexed { j, c2 ->
                if (i < j) {
                    val summary = calcInterClusterPairwisePointDistancesSummary(c1, c2)
                    pairwiseClusterDistancesSummary[i to j] = summary
                    pairwiseClusterDistancesSummary[j to i] = summary
                }
            }
        }
    }

    private fun calculatePairwiseNearestClusterNeighbors() {
        calculateNearestNeighborsByCentroid()
        stopWatch?.lap("calculateNearestNeighborsByCentroid")

        calculateNearestNeighborsByFarthestPoints()
        stopWatch?.lap("calculateNearestNeighborsByFarthestPoints")

        calculateNearestNeighborsByNearestPoints()
        stopWatch?.lap("calculateNearestNeighborsByNearestPoints")

        run {
            val type = DistanceType.DIAMETER
            // Self-pairs (i, i) carry each cluster's diameter, sorted from smallest to widest.
            distanceSummary[type] = inspectors
                .mapIndexed { i, cluster -> i to cluster.diameter }
                .sortedBy { it.second }
                .map { Distance(it.first, it.first, it.second) }
        }
    }

    private fun calculateNearestNeighborsByCentroid() {
        val neighbors = pairwiseNeighborsByCentroid

        for (i in 0 until size) {
            // Only columns after the diagonal are considered, so each unordered pair is seen once.
            // With three clusters, row 0 picks from 1 and 2, row 1 can only pick 2, and row 2 adds
            // nothing, giving at most size - 1 entries.
            pairwiseCentroidDistances.getRow(i)
                .withIndex()
                .filter { it.index > i }
                .minByOrNull { it.value }
                ?.let { neighbors.add(Distance(i, it.index, it.value)) }
        }

        distanceSummary[DistanceType.CENTROID] = neighbors.sortedBy { it.distance }
    }

    private fun calculateNearestNeighborsByNearestPoints() {
        val neighbors = pairwiseNeighborsByNearestPoints

        for (i in 0 until size) {
            var min = Double.MAX_VALUE
            var closestCluster = -1

            // Looks only at earlier clusters (j < i), so cluster 0 never gets an entry. A pair
            // missing from pairwiseClusterDistancesSummary counts as Double.MAX_VALUE and cannot
            // become the closest.
            for (j in 0 until size) {
                if (i > j) {
                    val d = pairwiseClusterDistancesSummary[i to j]?.min ?: Double.MAX_VALUE
                    if (d < min) {
                        min = d
                        closestCluster = j
                    }
                }
            }

            if (closestCluster >= 0) {
                neighbors.add(Distance(i, closestCluster, min))
            }
        }

        distanceSummary[DistanceType.NEAREST] = neighbors.sortedBy { it.distance }
    }

    private fun calculateNearestNeighborsByFarthestPoints() {
        val neighbors = pairwiseNeighborsByFarthestPoints

        for (i in 0 until size) {
            var max = Double.MIN_VALUE
            var closestCluster = -1

            for (j in 0 until size) {
                if (i > j) {
                    // Among earlier clusters, picks the one whose farthest point pair is largest.
                    // A missing pair yields Double.MIN_VALUE, which never passes the strict
                    // comparison.
                    val d = pairwiseClusterDistancesSummary[i to j]?.max ?: Double.MIN_VALUE
                    if (d > max) {
                        max = d
                        closestCluster = j
                    }
                }
            }

            if (closestCluster >= 0) {
                neighbors.add(Distance(i, closestCluster, max))
            }
        }

        distanceSummary[DistanceType.FARTHEST] = neighbors.sortedBy { it.distance }
    }

    /**
     * @return the summary statistics of all pairwise distances between the points in two clusters.
     * */
    private fun calcInterClusterPairwisePointDistancesSummary(cluster: Cluster<out RealVector>, cluster2: Cluster<out RealVector>): SummaryStatistics {
        // The two clusters must differ; the summary ends up holding |cluster| * |cluster2|
        // distances.
        require(cluster != cluster2)
        // Synchronized because the outer loop adds values from several threads of the parallel
        // stream.
        val summary = SynchronizedSummaryStatistics()
        cluster.points.parallelStream().forEach { p1 ->
            cluster2.points.forEach { p2 -> summary.addValue(distance(p1, p2)) }
        }
        return summary
    }
}
