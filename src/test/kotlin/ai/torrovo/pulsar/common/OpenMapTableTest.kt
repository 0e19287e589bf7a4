/*
 * Tests OpenMapTable, a table of string-keyed rows with a fixed number of columns. It also tests
 * the attribute delegates that attach typed values to tables, columns, rows and cells, using a
 * default made by a factory lambda.
 */
package ai.torrovo.pulsar.common

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

private class Stats(var hits: Int = 0)

/**
 * Each extension property is backed by an attribute delegate. Its lambda makes the default value.
 */
private var OpenMapTable.stats by TableAttribute { Stats() }
private var OpenMapTable.Column.stats by ColumnAttribute { Stats() }
private var OpenMapTable.Row.title by RowAttribute { "" }
private var OpenMapTable.Cell.tip by CellAttribute { "" }

class OpenMapTableTest {
    @Test
    fun `rows are keyed, made once, and their cells hold values by column`() {
        val table = OpenMapTable(3)
        var made = 0
        // The init block runs only when the key is new, so two calls for the same key make one row
        // and made ends at 1.
        repeat(2) { table.computeIfAbsent("http://a.test/1") { row -> made++; row.title = "one" } }
        table.computeIfAbsent("http://a.test/2")

        assertEquals(1, made)
        assertEquals(2, table.numRows)
        // Without given names, columns are named C1 to C3 by position.
        assertEquals(listOf("C1", "C2", "C3"), table.columns.map { it.name })

        val row = table["http://a.test/1"]!!
        assertEquals("one", row.title)
        row[1] = OpenMapTable.Cell(1, "x")
        // setValue replaces the value of the cell set just before. Column 0 is never set, so it
        // reads as null in values and as a null cell.
        row.setValue(1, "y")
        row.setValue(2, 42)
        assertEquals(listOf(null, "y", 42), row.values)
        assertEquals(1, row.cells.count { it == null })
        assertNull(table["http://a.test/none"])
    }

    @Test
    fun `attributes keep their first default and show in the metadata rows`() {
        val table = OpenMapTable(2)
        // The default is made once and then kept, so both reads return the same instance.
        assertSame(table.stats, table.stats)
        table.stats.hits = 5
        assertEquals(5, table.stats.hits)

        table.columns[1].stats = Stats(3)
        val cell = OpenMapTable.Cell(0, "v").also { it.tip = "0.125" }
        assertEquals("0.125", cell.attributes["tip"])
        // Only column 1 was given stats, so the metadata row holds null for column 0 and 3 for
        // column 1.
        assertEquals(listOf(null, 3), table.metadata.attributeRow("stats").map { (it as Stats?)?.hits })
    }
}
