/*
 * Converts page tables to and from string-based writable forms: cells become strings on the way
 * out and are rebuilt from those strings on the way back, while table, column and row data objects
 * pass through.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.scent.dom.HNormUrl

object Converters {
    fun convert(table: OpenMapTable): OpenMapTableWritable {
        val numColumns = table.numColumns
        val numRows = table.numRows
        val hyperPath = table.data.hyperPath
        // Null cells and null values stay null; others keep only their toString text.
        val data = table.rows.map { row -> row.cells.map { it?.value?.toString() } }
        val tableData = table.data

        val columnsData = table.columns.map { it.data }
        val rowsData = table.rows.map { it.data }

        return OpenMapTableWritable(numColumns, numRows, hyperPath, data, tableData, columnsData, rowsData)
    }

    fun convert(table: OpenMapTableWritable): OpenMapTable {
        val t = OpenMapTable(table.numColumns)
        t.data = table.tableData

        // Expects one ColumnData entry per column, in column order; otherwise indexing fails.
        t.columns.forEachIndexed { i, column ->
            column.data = table.columnsData[i]
        }

        table.rows.forEachIndexed { i, row ->
            val row2 = OpenMapTable.Row(i.toString(), table.numColumns)
            // Each rebuilt cell holds the stored string at its column index.
            row.forEachIndexed { j, v -> row2[j] = OpenMapTable.Cell(j, v) }
            t.rows.add(row2)
        }
        return t
    }

    fun convert(tableGroup: PageTableGroup): PageTableGroupWritable {
        return PageTableGroupWritable(tableGroup.portalUrl.spec, tableGroup.portalUrl.args,
                tableGroup.tables.size, tableGroup.tables.map { convert(it) })
    }

    fun convert(writable: PageTableGroupWritable): PageTableGroup {
        val tables = writable.tables.map { convert(it) }
        // Spec and args are rejoined with a single space and parsed back into a URL.
        return PageTableGroup(HNormUrl.parse(writable.portalUrl + " " + writable.args, VolatileConfig.UNSAFE), tables = tables)
    }
}
