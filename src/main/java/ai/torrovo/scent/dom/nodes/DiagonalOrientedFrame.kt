package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.math.geometric.GeoIntPoint

/**
 * A grid with the frames nested in its cells, keyed by the cell index (row, column).
 * */
class DiagonalOrientedFrame(
    val grid: DiagonalOrientedGrid = DiagonalOrientedGrid(),
    val adherePoint: GeoIntPoint? = null,
    val parent: DiagonalOrientedFrame? = null
) {
    val children: MutableMap<GeoIntPoint, DiagonalOrientedFrame> = mutableMapOf()

    val isUnitGrid get() = grid.isUnitGrid

    /** The grid of the outermost level */
    val principalGrid: DiagonalOrientedGrid get() = grid
}
