/*
 * Reads a CSV of positioned text blocks, groups its rows by their url column and writes an HTML
 * page with one table row per url. convert drives the flow: it picks the output file, parses rows
 * into Record values collected in urlToColumns, then buildHTML and its helpers append markup to a
 * StringBuilder that exportTo writes to disk. The stylesheet is read once, at construction, from a
 * classpath resource and inlined into the page head.
 */
package ai.torrovo.scent.view.builder

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.getLogger
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.Path

/**
 * When htmlPath is null the page is written next to the CSV; when csvFormat is null the Excel
 * dialect is used with the first record as header.
 */
class Dataset2HTMLBuilder(
    private val csvPath: Path,
    private val htmlPath: Path? = null,
    private val csvFormat: CSVFormat? = null,
) {
    private val logger = getLogger(this)

    data class Record(
        val top: Float, val left: Float, val width: Float, val height: Float, val text: String, val url: String
    )

    /**
     * Kotlin's mutableMapOf keeps insertion order, so table IDs follow the order in which each url
     * first appears in the CSV.
     */
    private val urlToColumns = mutableMapOf<String, MutableList<Record>>()
    private var css: String

    init {
        val resource = "wwwroot/template/page.table.css"
        requireNotNull(ResourceLoader.getResource(resource)) { "Resource not found: $resource" }

        css = ResourceLoader.readString(resource)
        // A missing or shorter resource makes construction fail with IllegalArgumentException
        // before any CSV is read.
        require(css.length > 1000) { "The css content is too short, actually ${css.length} bytes" }
    }

    /**
     * Converts the CSV file to an HTML table and returns the path of the HTML file.
     * */
    fun convert(): String {
        val csvFile = File(csvPath.toUri())
        require(csvFile.exists()) { "File not found: $csvFile" }

        // For example /data/pages.csv with no htmlPath gives /data/pages.html.
        val htmlFile = if (htmlPath != null) File(htmlPath.toUri()) else csvFile.parentFile.resolve(csvFile.nameWithoutExtension + ".html")
        htmlFile.delete()

        // The header record supplies column names, so the lookups below go by name; a missing
        // column makes row.get throw and convert abort.
        val format = csvFormat ?: CSVFormat.EXCEL.builder().setHeader().setSkipHeaderRecord(true).build()
        CSVParser(FileReader(csvFile), format).use { records ->
        for (row in records) {
            val url = row.get("url")
            // Rows whose url does not begin with "http", such as empty cells, are dropped before
            // any numeric parsing.
            if (!url.startsWith("http")) {
                continue
            }

            val text = row.get("text")

            // A non-numeric geometry value throws NumberFormatException and stops the whole
            // conversion.
            val top = row.get("top-g0").toFloat()
            val left = row.get("left-g0").toFloat()
            val width = row.get("width-g0").toFloat()
            val height = row.get("height-g0").toFloat()
            val record = Record(top, left, width, height, text, url)

            // Rows sharing a url append to one list and so become extra cells in the same table
            // row.
            urlToColumns.computeIfAbsent(url) { mutableListOf() }.add(record)
        }
        }

        val htmlContent = StringBuilder()
        buildHTML(htmlContent, urlToColumns)

        exportTo(htmlContent, htmlFile)

        return htmlFile.path
    }

    private fun exportTo(htmlContent: StringBuilder, htmlFile: File) {
        if (htmlFile.exists()) htmlFile.delete()
        // Parent directories are created first so an htmlPath in a new folder can still be
        // written.
        if (!htmlFile.exists()) {
            Files.createDirectories(htmlFile.parentFile.toPath())
            htmlFile.createNewFile()
        }

        FileWriter(htmlFile).use { it.write(htmlContent.toString()) }
    }

    private fun buildHTML(htmlContent: StringBuilder, urlToColumns: Map<String, List<Record>>) {
        htmlContent.appendLine("<html>")
        htmlContent.appendLine("<head>")
        htmlContent.appendLine("<title>KMeans Clustering Results</title>")
        htmlContent.appendLine("<style type='text/css'>$css</style>")
        htmlContent.appendLine("</head>")
        htmlContent.appendLine("<body>")
        htmlContent.appendLine("<div id='tables'>")
        htmlContent.appendLine("<div class='table'>")
        writeTable(urlToColumns, htmlContent)
        htmlContent.appendLine("</div>")
        htmlContent.appendLine("</body>")
        htmlContent.appendLine("</html>")
    }

    private fun writeTable(urlToColumns: Map<String, List<Record>>, htmlContent: StringBuilder) {
        htmlContent.appendLine("<table class='table'>")
        htmlContent.appendLine("<thead>")
        writeTableHeader(htmlContent)
        htmlContent.appendLine("</thead>")
        htmlContent.appendLine("<tbody>")
        writeTableBody(urlToColumns, htmlContent)
        htmlContent.appendLine("</tbody>")
        htmlContent.appendLine("</table>")
    }

    private fun writeTableHeader(htmlContent: StringBuilder) {
        htmlContent.appendLine("<tr>")
        htmlContent.appendLine("<th>ID</th>")
        htmlContent.appendLine("<th>URL</th>")
        htmlContent.appendLine("</tr>")
    }

    private fun writeTableBody(urlToColumns: Map<String, List<Record>>, htmlContent: StringBuilder) {
        // The index is zero-based, so ID is i + 1 and the log fires at the 100th, 200th and later
        // urls.
        urlToColumns.entries.forEachIndexed { i, (url, columns) ->
            if ((i + 1) % 100 == 0) {
                logger.info("Processing ${i + 1}-th url: $url")
            }

            htmlContent.appendLine("<tr>")
            htmlContent.appendLine("<td>${i + 1}</td>")
            htmlContent.appendLine("<td>${escapeHtml(url)}</td>")
            // Each record adds one cell after the URL cell, so row width depends on how many
            // records a url has.
            columns.forEach { record ->
                // keep printable ASCII characters only
                val text = record.text.replace(Regex("[^\\x20-\\x7E]"), "")
                htmlContent.appendLine("<td><span>${escapeHtml(text)}</span></td>")
            }
            htmlContent.appendLine("</tr>")
        }
    }

    /**
     * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; all
     * other characters pass through unchanged.
     */
    private fun escapeHtml(s: String): String {
        val sb = StringBuilder(s.length)
        for (c in s) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
