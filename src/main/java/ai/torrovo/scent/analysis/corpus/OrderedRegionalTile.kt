package ai.torrovo.scent.analysis.corpus

import org.jsoup.nodes.Node

/**
 * A regional tile (a representation at a left position) and the order of a node among the nodes sharing it.
 * */
data class OrderedRegionalTile(
    val location: Int,
    val representation: String,
    val order: Int
)

/**
 * A node with its ordered regional tile.
 * */
class OrderedRegionalTileNode(
    val ort: OrderedRegionalTile,
    val node: Node
)
