package ai.torrovo.scent.dom.nodes

/**
 * One cell of a geometric graph:
 * ```
 * v1 ---> v2
 * |       |
 * v       v
 * v3 ---> v4
 * ```
 * */
data class UnitGrid(val v1: NodeVertex, val v2: NodeVertex, val v3: NodeVertex, val v4: NodeVertex)
