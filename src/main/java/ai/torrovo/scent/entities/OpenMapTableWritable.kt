/*
 * Carries one table's dimensions, path, nullable cell rows, and table, column and row metadata.
 */
package ai.torrovo.scent.entities

data class OpenMapTableWritable(
    val numColumns: Int,
    val numRows: Int,
    val hyperPath: String,
    val rows: List<List<String?>>,
    val tableData: TableData,
    val columnsData: List<ColumnData>,
    val rowsData: List<RowData>
)
