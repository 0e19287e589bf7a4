/*
 * Builds one HTML table from predicate-result CSV files: PredicateCSVResult loads them, its
 * prediction columns become header cells in their order, and each URL group becomes a row with one
 * cell per column. The page is written to htmlPath. main runs a single file chosen by system
 * properties.
 */
package ai.torrovo.scent.view.builder

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.scent.view.builder.io.PredicateCSVResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Converts predicate result CSV files (label, prediction, top, left, width, height, text, url) into one HTML table:
 * a row per URL and a column per prediction, columns in their geometric order.
 * */
class PredicateResult2HTMLBuilder(
    private val csvPaths: List<Path>,
    private val htmlPath: Path
) {
    fun build(): Path {
        val result = PredicateCSVResult(csvPaths)
        result.load()

        // The body loop reuses this sorted list, so each cell lands under its matching header.
        val columns = result.predictionToColumns.values.sortedBy { it.order }
        val css = ResourceLoader.readString("wwwroot/template/page.table.css")
        val html = StringBuilder()
        html.appendLine("<html>")
        html.appendLine("<head><meta charset='utf-8'><title>Predicate results</title><style type='text/css'>$css</style></head>")
        html.appendLine("<body>")
        html.appendLine("<table class='table'>")
        html.appendLine("<thead><tr><th>ID</th><th>URL</th>")
        columns.forEach { html.appendLine("<th title='Prediction: ${it.prediction}'>${escapeHtml(it.label)}</th>") }
        html.appendLine("</tr></thead>")
        html.appendLine("<tbody>")
        // IDs are 1-based and follow the iteration order of urlToColumns.
        result.urlToColumns.entries.forEachIndexed { i, (url, records) ->
            html.appendLine("<tr><td>${i + 1}</td><td><a href='${escapeHtml(url)}'>${escapeHtml(url)}</a></td>")
            // A URL with no record for a prediction gets an empty cell, so every row stays the
            // same width.
            columns.forEach { html.appendLine("<td>${escapeHtml(records[it.prediction]?.text ?: "")}</td>") }
            html.appendLine("</tr>")
        }
        html.appendLine("</tbody>")
        html.appendLine("</table>")
        html.appendLine("</body>")
        html.appendLine("</html>")

        // Making the path absolute first means a bare file name still has a parent directory to
        // create.
        htmlPath.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.writeString(htmlPath, html)
        return htmlPath
    }

    /**
     * '&' is replaced first, so the entities added by later replacements are not escaped again.
     */
    private fun escapeHtml(s: String): String {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")
    }
}

fun main() {
    // A system property overrides either default path.
    val csvPath = Paths.get(System.getProperty("scent.predicate.csv", "D:\\workspace\\data\\202401\\part-00001-33119418-d01a-4a07-8618-1c168ac06a5a-c000.csv"))
    // This relative path resolves against the working directory.
    val htmlPath = Paths.get(System.getProperty("scent.predicate.html", "target/data/predicate_results.html"))

    val converter = PredicateResult2HTMLBuilder(
        listOf(csvPath), htmlPath
    )
    converter.build()
}
