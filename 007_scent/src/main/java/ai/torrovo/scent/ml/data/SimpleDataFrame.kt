package ai.torrovo.scent.ml.data

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.scent.ml.DataFrame
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.Schema

/**
 * A data frame of encoded nodes, one row (point) per node, exported to options.datasetPath.
 *
 * The rows of a frame appended by [addLast] join this frame's rows, so that [export] writes them too.
 * */
class SimpleDataFrame(
    schema: Schema,
    val options: EncodeOptions,
    points: List<NodePoint>
) : DataFrame(schema, options.labels, options.datasetPath ?: AppPaths.get("null")) {

    override var points: List<NodePoint> = points

    /**
     * The number of rows of this frame and all frames chained after it.
     * */
    override val size: Int
        get() = generateSequence(this as DataFrame) { it.nextFrame }.sumOf { it.points.size }

    /**
     * The rows of this frame and all frames chained after it.
     * */
    val rows: List<NodePoint>
        get() = generateSequence(this as DataFrame) { it.nextFrame }.flatMap { it.points }.toList()

    /**
     * This frame and all frames chained after it.
     * */
    val nodes: List<DataFrame>
        get() = generateSequence(this as DataFrame) { it.nextFrame }.toList()

    val recordCount: Int get() = size

    override fun isEmpty() = size == 0

    @Synchronized
    fun addLast(df: SimpleDataFrame) {
        points = points + df.points
    }

    companion object {
        fun emptyDataFrame(): SimpleDataFrame {
            return SimpleDataFrame(Schema(), EncodeOptions(), listOf())
        }
    }
}
