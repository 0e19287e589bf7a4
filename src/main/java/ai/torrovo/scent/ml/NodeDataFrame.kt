/*
 * A DataFrame backed by a plain list of node points, whose size and emptiness come from that list.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.AppPaths
import java.nio.file.Path

class NodeDataFrame(
        points: List<NodePoint>,
        schema: Schema,
        labels: List<String> = emptyList(),
        path: Path
): DataFrame(schema, labels, path) {

    override var points: List<NodePoint> = points

    override val size: Int
        get() = points.size

    override fun isEmpty() = points.isEmpty()

    companion object {
        fun emptyDataFrame(): NodeDataFrame {
            // The empty frame has no points and an empty schema; its path comes from AppPaths.get
            // with the name "null".
            return NodeDataFrame(listOf(), Schema(), path = AppPaths.get("null"))
        }
    }
}
