/*
 * Turns the tile clusters of one page table into table figures: micro and macro precision, recall
 * and F1, the share of fine fields and node counts per data type. Each figure is a getter over the
 * confuse matrix and flags that TileCluster.estimate sets, so estimate must run on the clusters
 * first; clusterTaskStatus and metrics are plain fields set by callers.
 */
package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.entities.ClusterTaskStatus
import ai.torrovo.scent.entities.ConfuseMatrix
import ai.torrovo.scent.entities.DataTypeStatistics
import ai.torrovo.scent.entities.NodeClusterGroupMetrics

/**
 * The tile clusters of one group of components: the columns of one page table.
 * */
class TileClusterGroup(
    name: String,
    clusters: List<TileCluster>,
    options: HarvestOptions
) : NodeClusterGroup<TileCluster>(name, clusters, options) {
    var clusterTaskStatus = ClusterTaskStatus.EMPTY
    var metrics = NodeClusterGroupMetrics.EMPTY

    /**
     * Every cluster holds one and the same text on all pages: nothing varies, there is no data.
     * */
    val isConstant get() = clusters.all { it.isConstant }

    val distortion get() = clusters.sumOf { it.distortion }

    /**
     * Micro figures come from one matrix folded from every cluster's matrix and then estimated
     * once, unlike the macro averages below.
     */
    private val microMatrix: ConfuseMatrix
        get() = clusters.fold(ConfuseMatrix()) { acc, c -> acc.accumulate(c.confuseMatrix) }.estimate()

    val microP get() = microMatrix.precision
    val microR get() = microMatrix.recall
    val microF1 get() = microMatrix.f1
    /**
     * Macro figures average the per-cluster scores, e.g. f1 1.0 and 0.5 give macroF1 0.75; no
     * clusters give 0.0.
     */
    val macroP get() = if (clusters.isEmpty()) 0.0 else clusters.sumOf { it.confuseMatrix.precision } / clusters.size
    val macroR get() = if (clusters.isEmpty()) 0.0 else clusters.sumOf { it.confuseMatrix.recall } / clusters.size
    val macroF1 get() = if (clusters.isEmpty()) 0.0 else clusters.sumOf { it.confuseMatrix.f1 } / clusters.size

    /**
     * A field is fine if its f1 reaches options.fineF1Rate.
     * */
    val numFineFields get() = clusters.count { it.confuseMatrix.f1 >= options.fineF1Rate }
    val fineFieldRate get() = if (clusters.isEmpty()) 0.0 else 1.0 * numFineFields / clusters.size

    val dataTypeStatistics: DataTypeStatistics
        get() = DataTypeStatistics().also { s ->
            clusters.forEach { c ->
                val n = c.points.size
                // Counts nodes, not clusters: a cluster adds its point count to each bucket its
                // flags pick, so a node is in one of constants or variables but may be in several
                // numeric buckets.
                s.numNodes += n
                if (c.isConstant) s.numConstants += n else s.numVariables += n
                if (c.isLazy) { s.numBlanks += n; s.numLazy += n }
                if (c.isImage) s.numImages += n else s.numTexts += n
                if (c.isInt) s.numInts += n
                if (c.isFloat) s.numFloats += n
                if (c.isNumeric) s.numNumbers += n
                if (c.isNumericLike) s.numNumberLikes += n
                if (c.isMoneyLike) s.numMoneyLikes += n
            }
        }

    /**
     * Status and metrics are carried over as they are, not recomputed for the smaller group.
     */
    override fun filter(predicate: (TileCluster) -> Boolean): TileClusterGroup {
        return TileClusterGroup(name, clusters.filter(predicate), options).also {
            it.clusterTaskStatus = clusterTaskStatus
            it.metrics = metrics
        }
    }
}
