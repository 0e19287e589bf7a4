/*
 * Renders an OpenMapTable as an HTML table string with a head, a body and an optional footer.
 * buildPageTable appends the three sections to one shared StringBuilder in that order, and each
 * section walks the table's columns or rows. Header cells and body cells carry a 1-based column
 * index in a j attribute, so a header and its column's cells share the same j value. When devMode
 * is on, per-column metric rows are added as a footer for tables that are not combined.
 */
package ai.torrovo.scent.view.builder.ml.harvest

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.Strings
import ai.torrovo.scent.analysis.ML_VI
import ai.torrovo.scent.entities.data
import org.apache.commons.lang3.StringUtils
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

open class TableViewBuilder(val devMode: Boolean = false) {

    /**
     * The returned string is the builder's whole content, so any text already in a passed-in sb is
     * included ahead of the table.
     */
    fun buildPageTable(table: OpenMapTable, sb: StringBuilder = StringBuilder()): String {
        sb.append("<div class='table'><table class='table'>\n")
        buildTableHead(table, sb)
        buildTableBody(table, sb)
        buildTableFoot(table, sb)
        sb.append("</table></div>\n")

        return sb.toString()
    }

    private fun buildTableHead(table: OpenMapTable, sb: StringBuilder) {
        sb.append("<thead>")
        sb.append("<tr>")
        sb.append("<th>ID</th>")
        // j starts at 1 because the ID column comes first; appendStringRow numbers its cells the
        // same way.
        table.columns.forEachIndexed { j, col ->
            sb.append("<th j='${j + 1}'><span class='name'>${escapeHtml(col.name)}</span></th>")
        }
        sb.append("</tr>")

        sb.append("<tr class='hidden'>")
        sb.append("<th title='ID'></th>")
        table.columns.forEachIndexed { j, col ->
            sb.append("<th j='${j + 1}'><span class='display'>${col.data.display}</span></th>")
        }
        sb.append("</tr>")

        sb.append("<tr class='label'>")
        sb.append("<th title='ID'></th>")
        table.columns.forEachIndexed { j, col ->
            sb.append("<th j='${j + 1}'><span class='label'>${col.data.mlLabel}</span>")
            sb.append("""<pre class='hidden'>
cName: ${col.data.cName}, display: ${col.data.display}, path1: ${col.data.path1}
</pre><pre class='hidden'>
data: ${col.data}</pre>""".trimIndent())
            sb.append("</th>")
        }
        sb.append("</tr>")

        sb.append("</thead>")
    }

    private fun buildTableBody(table: OpenMapTable, sb: StringBuilder) {
        sb.append("<tbody>\n")
        // Row numbers come from the position in table.rows, so rows that appendRow skips still use
        // a number and the shown IDs can have gaps.
        table.rows.forEachIndexed { i, row ->
            appendRow(i + 1, row, sb)
        }
        sb.append("</tbody>\n")
    }

    private fun buildTableFoot(table: OpenMapTable, sb: StringBuilder) {
        // Combined tables never get a footer, even in devMode.
        if (devMode && !table.data.isCombined) {
            sb.append("<tfoot class='-hidden'>\n")
            val values = mapOf(
                "tp" to table.columns.map { it.data.tp },
                "fp" to table.columns.map { it.data.fp },
                "fn" to table.columns.map { it.data.fn },
                "tn" to table.columns.map { it.data.tn },
                "precision" to table.columns.map { it.data.precision },
                "recall" to table.columns.map { it.data.recall },
                "f1" to table.columns.map { it.data.f1 },
            )
            // This list fixes the footer row order, and each name is a key of values, so the
            // lookup is never null.
            listOf("tp", "fp", "fn", "tn", "precision", "recall", "f1").forEach {
                appendFooterRow(it, values[it]!!, sb)
            }
            sb.append("</tfoot>\n")
        }
    }

    private fun appendRow(rowId: Int, row: OpenMapTable.Row, sb: StringBuilder) {
        // rows without any non-null value are skipped
        val sample = row.values.firstOrNull { it != null } ?: return
        // The URL is kept in a hidden input inside the ID cell, escaped for the single-quoted
        // value attribute.
        val url = row.data.normalizedUrl
        sb.append("<tr>")
        sb.append("<td><span>$rowId</span><input type='hidden' name='url' value='${escapeHtml(url)}' /></td>")

        appendStringRow(row, sb)

        sb.append("</tr>\n")
    }

    /** The markup of HTML cells (spans, links, images, hidden lines) is kept; scripts and event handlers are removed. */
    private val cellSafelist = Safelist.relaxed().addAttributes(":all", "class").addAttributes("a", "target")

    /**
     * Keeps the result at 20 characters: a 30-character string becomes its first 9 characters,
     * "..", and its last 9.
     */
    private fun abbreviate(str: String) = StringUtils.abbreviateMiddle(str, "..", 20)

    private fun escapeHtml(str: String?): String {
        if (str == null) return ""
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")
    }

    private fun appendStringRow(row: OpenMapTable.Row, sb: StringBuilder) {
        row.cells.forEachIndexed { j, cell ->
            val col = j + 1
            val value = cell?.value
            if (value == null) {
                sb.append("<td></td>")
                return@forEachIndexed
            }
            val vi = escapeHtml(cell?.attributes?.get(ML_VI)?.toString())
            val label = escapeHtml(cell?.attributes?.get("L")?.toString())

            var str = value.toString().trim()
            if (value is Double || value is Float) {
                // Doubles and floats show two decimals, so 3.14159 is shown as 3.14.
                str = String.format("%.2f", value)
            }

            // Branch order matters: text with HTML tags is sanitized and never abbreviated, text
            // over 20 characters is abbreviated with the full escaped text in the title, and
            // anything else is just escaped.
            val td = when {
                Strings.hasHTMLTags(str) -> """<td vi='$vi' label='$label' j='$col'>${Jsoup.clean(str, cellSafelist)}</td>"""
                str.length > 20 -> """<td title='${escapeHtml(str)}' vi='$vi' label='$label' j='$col'>${escapeHtml(abbreviate(str))}</td>"""
                else -> """<td vi='$vi' label='$label' j='$col'>${escapeHtml(str)}</td>"""
            }.replace("vi=''", "").replace("label=''", "")
            sb.append(td)
        }
    }

    private fun appendFooterRow(name: String, values: List<Any?>, sb: StringBuilder) {
        sb.append("<tr>\n<td>$name</td>")
        values.forEach {
            // Values are written with %s and are not escaped, so a null value prints as "null".
            sb.append(String.format("<td>%s</td>", it))
        }
        sb.append("</tr>\n")
    }
}
