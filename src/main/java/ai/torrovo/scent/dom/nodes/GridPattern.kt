package ai.torrovo.scent.dom.nodes

/**
 * How the cells of a frame are arranged: ROW2 is two rows of cells, COLn n columns of cells.
 * */
enum class GridPattern {
    NONE, ROW2, COL2, COL4, COL6
}

/**
 * The pattern of the principal grid of a frame, by its numbers of cell rows and cell columns.
 * */
fun calculateTabularPattern(frame: DiagonalOrientedFrame): GridPattern {
    val grid = frame.principalGrid
    val rows = grid.m - 1
    val cols = grid.n - 1
    return when {
        rows < 2 || cols < 2 -> GridPattern.NONE
        cols == 2 -> GridPattern.COL2
        cols == 4 -> GridPattern.COL4
        cols == 6 -> GridPattern.COL6
        rows == 2 -> GridPattern.ROW2
        else -> GridPattern.NONE
    }
}
