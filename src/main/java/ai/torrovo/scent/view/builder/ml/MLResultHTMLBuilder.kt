/*
 * Renders an ML result table as HTML pages built from a bundled page template, one file per filter
 * strategy. buildAll and build() pick columns with MLResultTable.filterColumnList, build(List)
 * fills the template with one table per block of up to 100 columns, and the private build(Path,
 * List) writes the page to disk. Header rows depend on type, and the body has one row per URL.
 * Every columnsPerURL columns the body repeats the URL link cell, and each header row inserts an
 * empty cell at the same positions so the columns stay aligned.
 */
package ai.torrovo.scent.view.builder.ml

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.ml.ML
import ai.torrovo.scent.ml.MLResultTable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.OffsetDateTime

/**
 * type chooses the header layout: "classifier" gets Order and Label rows, and any other value gets
 * the clustering rows.
 */
class MLResultHTMLBuilder(
        private val type: String,
        private val projectId: String,
        private val mlResultTable: MLResultTable,
        private val outputBaseDir: Path,
        private val columnsPerURL: Int = 20
) {
    private val logger = getLogger(this)

    fun buildAll() {
        val strategies = mutableListOf(
                ML.BuilderStrategy(MLResultTable.Filter.PERFECT, "perfect"),
                ML.BuilderStrategy(MLResultTable.Filter.QUALIFIED, "qualified"),
                ML.BuilderStrategy(MLResultTable.Filter.QUALIFIED, ""),
                ML.BuilderStrategy(MLResultTable.Filter.TOP2_SCREEN_QUALIFIED, "top2ScreenQualified"),
                ML.BuilderStrategy(MLResultTable.Filter.ALL, "all")
        )

        buildAll(strategies)
    }

    fun buildAll(strategies: List<ML.BuilderStrategy>) {
        strategies.forEach { (strategy, ident) ->
            val fileName = "$projectId.$ident.html".replace("..", ".")
            val outputFile = outputBaseDir.resolve(fileName)
            // The old file must be deleted first because exportTo appends. Without this, each run
            // would add another copy of the page to the file.
            Files.deleteIfExists(outputFile)

            // Each strategy is handled on its own, so a failure is logged and the remaining
            // strategies are still built.
            try {
                val columns = mlResultTable.filterColumnList(strategy)
                build(outputFile, columns)
            } catch (e: Exception) {
                logger.warn("Failed to build view with strategy $strategy | {}", e.message)
            }
        }
    }

    fun build() {
        val columns = mlResultTable.filterColumnList(MLResultTable.Filter.QUALIFIED)
        val path = outputBaseDir.resolve("$projectId.html")
        Files.deleteIfExists(path)
        build(path, columns)
    }

    /**
     * Returns the filled document without writing it, so callers can use it directly.
     */
    fun build(orderedColumns: List<ML.Column>): FeaturedDocument {
        val htmlContent = StringBuilder()

        val resource = "wwwroot/template/page.predicate.result.template.htm"
        val document = Documents.parse(ResourceLoader.readString(resource))

        val title = "$type - predict result"
        document.document.title(title)
        document.selectFirstOrNull(".container .title")?.text(title)

        val chunkSize = 100
        // Sets each column's block to its index divided by 100 and writes it into the passed
        // column objects. Indices 0–99 go to block 0 and indices 100–149 go to block 1.
        orderedColumns.forEachIndexed { i, column -> column.block = i / chunkSize }
        val columnChunks = orderedColumns.groupBy { it.block }
        // Sorting the block keys makes the tables appear in ascending block order.
        val chunks = columnChunks.keys.sorted().map { it to (columnChunks[it]!!) }
        chunks.forEach { (block, chunk) -> writeTable(block, chunk, htmlContent) }
        val table = htmlContent.toString()
        document.selectFirst(".container").append(table)

        return document
    }

    private fun build(outputFile: Path, orderedColumns: List<ML.Column>) {
        val document = build(orderedColumns)
        exportTo(document.outerHtml, outputFile)
    }

    private fun writeTable(block: Int, columns: List<ML.Column>, htmlContent: StringBuilder) {
        // Every table gets its own timestamp line taken at render time.
        htmlContent.append("<div>${OffsetDateTime.now()}</div>").append('\n')
        htmlContent.append("<div>Fields on block ${block}</div>").append('\n')
        htmlContent.append("<table class='table block-${block}'>").append('\n')
        htmlContent.append("<thead>").append('\n')
        writeTableHeader(columns, htmlContent)
        htmlContent.append("</thead>").append('\n')
        htmlContent.append("<tbody>").append('\n')
        writeTableBody(columns, htmlContent)
        htmlContent.append("</tbody>").append('\n')
        htmlContent.append("</table>").append('\n')
    }

    private fun writeTableHeader(columns: List<ML.Column>, htmlBuilder: StringBuilder) {
        // Any type other than "classifier" falls through to the clustering header.
        if (type == "classifier") {
            writeClassifierTableHeader(columns, htmlBuilder)
        } else if (type == "clustering") {
            writeClusteringTableHeader(columns, htmlBuilder)
        } else {
            writeClusteringTableHeader(columns, htmlBuilder)
        }
    }

    private fun writeClassifierTableHeader(columns: List<ML.Column>, htmlBuilder: StringBuilder) {
        // j is the position within the current block and restarts at 0 in every block. The
        // original order is shown only in the tooltip.
        writeTableHeader("Order", columns, htmlBuilder) { j, column ->
            mapOf("title" to "Original order: ${column.order}", "textContent" to j)
        }
        writeTableHeader("Label", columns, htmlBuilder) { _, column ->
            mapOf("title" to "Prediction: ${column.prediction}", "textContent" to column.label)
        }
    }

    private fun writeClusteringTableHeader(columns: List<ML.Column>, htmlBuilder: StringBuilder) {
        writeTableHeaderColumnID(columns, htmlBuilder)
        writeTableHeader("Prediction", columns, htmlBuilder) { _, column -> column.prediction }
        writeTableHeader("TOP", columns, htmlBuilder) { _, column -> column.averageTop }
        writeTableHeader("LEFT", columns, htmlBuilder) { _, column -> column.averageLeft }
    }

    private fun writeTableHeaderColumnID(columns: List<ML.Column>, htmlBuilder: StringBuilder) {
        htmlBuilder.append("<tr>").append('\n')
        htmlBuilder.append("<th></th>").append('\n')
        // An empty cell is added at j = 0, 20, 40 and so on (with columnsPerURL 20). These line up
        // with the link cells that writeTableBody inserts.
        columns.forEachIndexed { j, column ->
            if (j % columnsPerURL == 0) {
                htmlBuilder.append("<th></th>").append('\n')
            }

            htmlBuilder.append("<th>$j</th>").append('\n')
        }
        htmlBuilder.append("</tr>").append('\n')
    }

    private fun writeTableHeader(headerName: String, columns: List<ML.Column>, htmlContent: StringBuilder, attributesMapping: (Int, ML.Column) -> Any) {
        htmlContent.append("<tr>").append('\n')
        htmlContent.append("<th>$headerName</th>").append('\n')

        columns.forEachIndexed { j, column ->
            if (j % columnsPerURL == 0) {
                htmlContent.append("<th></th>").append('\n')
            }

            // The mapping may return a Map with "title" and "textContent" keys, or any other
            // value. Other values are shown escaped through toString.
            val attributes = attributesMapping(j, column)
            if (attributes is Map<*, *>) {
                val title = attributes["title"]?.let { "title='${escapeHtml(it)}'" }
                val textContent = escapeHtml(attributes["textContent"])
                htmlContent.append("<th $title>$textContent</th>").append('\n')
            } else {
                htmlContent.append("<th>${escapeHtml(attributes)}</th>").append('\n')
            }
        }
        htmlContent.append("</tr>").append('\n')
    }

    fun writeTableBody(columns: List<ML.Column>, htmlContent: StringBuilder) {
        var i = 0

        // URLs are ordered by how many records they have, most first. sortedByDescending is
        // stable, so ties keep the map's iteration order.
        val orderedURLs = mlResultTable.urlToRecords.entries
                .map {(url, records) -> records.values.size to url}
                .sortedByDescending { it.first }
        orderedURLs.forEach { (_, url) ->
            ++i

            // i counts rows from 1 and numbers both the row class and the first cell.
            htmlContent.append("<tr class='tr$i'>").append('\n')

            val escapedUrl = escapeHtml(url)
            val link = "<a href='$escapedUrl'>$escapedUrl</a>"
            htmlContent.append("<td>$i</td>").append('\n')
            // For each column, takes the first cell whose url matches this row. A column with no
            // match gives null and renders as an empty cell. Each lookup scans all of that
            // column's cells.
            val cells = columns.map { column -> column.cells.firstOrNull { it.url == url } }
            cells.forEachIndexed { j, record ->
                if (j % columnsPerURL == 0) {
                    htmlContent.append("<td>$link</td>").append('\n')
                }

                val rectangle = record?.rectString ?: ""
                val text = record?.text ?: ""
                // Remove control characters and escape angle brackets
                val text2 = text.replace("[\\x00-\\x1F]".toRegex(), "")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                htmlContent.append("<td><span title='$rectangle'>$text2</span></td>").append('\n')
            }

            htmlContent.append("</tr>").append('\n')
        }
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     * A null value renders as "null".
     */
    private fun escapeHtml(value: Any?): String {
        return value.toString()
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
    }

    /**
     * Creates any missing parent directories and the file if it does not exist, then appends.
     * Existing content is kept, which is why every caller deletes the file beforehand.
     */
    private fun exportTo(htmlContent: String, outputPath: Path) {
        Files.createDirectories(outputPath.parent)
        if (!Files.exists(outputPath)) {
            Files.createFile(outputPath)
        }

        Files.writeString(outputPath, htmlContent, StandardOpenOption.APPEND)
    }

}
