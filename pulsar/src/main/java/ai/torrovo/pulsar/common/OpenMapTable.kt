package ai.torrovo.pulsar.common

/**
 * A table with a fixed number of columns and rows keyed by a string (e.g. a page URL). Tables, columns,
 * rows and cells carry free attributes by name.
 */
class OpenMapTable(val numColumns: Int, val groupIndex: Int = 0) {
    class Column(val index: Int, var name: String) {
        val attributes: MutableMap<String, Any?> = mutableMapOf()

        override fun toString() = name
    }

    class Cell(val index: Int, var value: Any? = null) {
        val attributes: MutableMap<String, Any?> = mutableMapOf()

        override fun toString() = value?.toString() ?: ""
    }

    class Row(val key: String, numColumns: Int) {
        val attributes: MutableMap<String, Any?> = mutableMapOf()

        val cells: Array<Cell?> = arrayOfNulls(numColumns)

        /** The cells' values, null for an empty cell. */
        val values: List<Any?> get() = cells.map { it?.value }

        /** The value of the j-th cell, null if the cell is empty. */
        operator fun get(j: Int): Any? = cells[j]?.value

        operator fun set(j: Int, cell: Cell?) {
            cells[j] = cell
        }

        /** Sets the j-th cell's value, making the cell if there is none. */
        fun setValue(j: Int, value: Any?) {
            val cell = cells[j]
            if (cell == null) cells[j] = Cell(j, value) else cell.value = value
        }

        override fun toString() = cells.joinToString("\t", "$key\t")
    }

    /** Rows of attributes, one value per column. */
    inner class Metadata {
        /** The named attribute of each column, in column order. */
        fun attributeRow(name: String): List<Any?> = columns.map { it.attributes[name] }
    }

    val attributes: MutableMap<String, Any?> = mutableMapOf()

    val columns: Array<Column> = Array(numColumns) { Column(it, "C${it + 1}") }

    val rows: MutableList<Row> = mutableListOf()

    val metadata = Metadata()

    val numRows get() = rows.size

    /** The size as "rows x columns", e.g. "12 x 5". */
    val nominalDimension get() = "$numRows x $numColumns"

    /** The row with the key, or null. */
    operator fun get(key: String): Row? = rows.firstOrNull { it.key == key }

    /** The row with the key; a new row is added, and passed to [init], if there is none. */
    fun computeIfAbsent(key: String, init: (Row) -> Unit = {}): Row {
        return get(key) ?: Row(key, numColumns).also { init(it); rows.add(it) }
    }

    override fun toString() = buildString {
        columns.joinTo(this, "\t", "\t")
        rows.forEach { append('\n').append(it) }
    }
}
