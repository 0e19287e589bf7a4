package ai.torrovo.pulsar.common.sql

import java.sql.ResultSet

/**
 * Formats the rows of a result set as a text table (columns aligned, a header line if [withHeader]),
 * or, [asList], as one "name: value" block per row. The rows are read once, at the first [format];
 * the text is appended to [out].
 */
class ResultSetFormatter(
    private val rs: ResultSet,
    private val asList: Boolean = false,
    private val withHeader: Boolean = true,
    private val out: StringBuilder = StringBuilder(),
) {
    private var formatted: String? = null

    fun format(): String {
        formatted?.let { return it }

        val meta = rs.metaData
        val names = (1..meta.columnCount).map { meta.getColumnLabel(it) }
        val rows = mutableListOf<List<String>>()
        while (rs.next()) {
            rows.add(names.indices.map { rs.getObject(it + 1)?.toString() ?: "NULL" })
        }

        val start = out.length
        if (asList) {
            rows.forEachIndexed { i, row ->
                out.append("-------- ").append(i + 1).append(" --------\n")
                names.forEachIndexed { j, name -> out.append(name).append(": ").append(row[j]).append('\n') }
            }
        } else {
            val table = if (withHeader) listOf(names) + rows else rows
            val widths = names.indices.map { j -> table.maxOfOrNull { it[j].length } ?: 0 }
            table.forEachIndexed { i, row ->
                row.forEachIndexed { j, v -> out.append(v.padEnd(widths[j])).append(if (j < row.size - 1) " | " else "") }
                out.append('\n')
                if (i == 0 && withHeader) {
                    out.append(widths.joinToString("-+-") { "-".repeat(it) }).append('\n')
                }
            }
        }

        return out.substring(start).also { formatted = it }
    }

    override fun toString() = format()
}
