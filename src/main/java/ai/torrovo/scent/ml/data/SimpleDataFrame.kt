package ai.torrovo.scent.ml.data

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.scent.ml.DataFrame
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.Schema

/**
 * A data frame of encoded nodes, one row (point) per node, exported to options.datasetPath.
 *
 * [addLast] takes in the rows of another document's frame, so that [export] writes them too; [size] counts the
 * documents whose rows the frame holds, [recordCount] the rows.
 * */
class SimpleDataFrame(
    schema: Schema,
    val options: EncodeOptions,
    points: List<NodePoint>
) : DataFrame(schema, options.labels, options.datasetPath ?: AppPaths.get("null")) {

    override var points: List<NodePoint> = points

    /**
     * The number of documents whose rows this frame holds.
     * */
    override var size: Int = if (points.isEmpty()) 0 else 1
        private set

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

    val recordCount: Int get() = rows.size

    override fun isEmpty() = rows.isEmpty()

    @Synchronized
    fun addLast(df: SimpleDataFrame) {
        points = points + df.points
        size += df.size
    }

    companion object {
        fun emptyDataFrame(): SimpleDataFrame {
            return SimpleDataFrame(Schema(), EncodeOptions(), listOf())
        }
    }
}
