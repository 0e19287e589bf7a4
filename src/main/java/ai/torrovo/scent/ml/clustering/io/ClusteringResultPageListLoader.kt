package ai.torrovo.scent.ml.clustering.io

import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.scent.ml.ML
import ai.torrovo.scent.ml.MLResultLoader
import ai.torrovo.scent.ml.MLResultTable
import java.io.IOException
import java.nio.file.Path
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

class ClusteringResultPageListLoader(
    private val csvPaths: List<Path>
): MLResultLoader() {
    companion object {
        val EXAMPLE_RESOURCE = "data/hua/dataset.nodes.unsupervised.result.20000.page.list.csv"
    }

    override var headerNames = Array<String>(0) { "" }
    private var urlHeaderIndex = 0

    override val format = buildCSVFormat()

    /**
     * Load the result table.
     * The result table is a set of urls (rows) with multiple ml results (columns)
     * e.g.
     *
     * URL header: URL, Cluster 1, Cluster 2, Cluster 3 ...
     * k1 -> kv
     *    k2 -> kv
     *
     * @return the result table
     * */
    @Throws(IOException::class)
    override fun load(): MLResultTable {
        loadAllCSV(csvPaths)

        return MLResultTable(urlToRecords, predictionToColumns)
    }

    override fun buildRows(csvParser: CSVParser) {
        for ((i, csvRecord) in csvParser.withIndex()) {
            // The format keeps the header, so the first record is the header row. It sets the
            // column names and URL index before any URL is read, and then goes through the same
            // URL check as a data row.
            if (i == 0) {
                parseHeaderNames(csvRecord)
            }

            val url = csvRecord[urlHeaderIndex]
            if (!URLUtils.isStandard(url)) {
                continue
            }

            // Rows that repeat a URL share one cell map, so a later row's cell with the same key
            // replaces the earlier one.
            val cells = urlToRecords.computeIfAbsent(url) { mutableMapOf() }
            // one cell per header column, its index as the prediction; missing values become null text
            headerNames.forEachIndexed { j, _ -> recordAsCell(url, csvRecord.values().getOrNull(j)).let { it.prediction = j; cells[j] = it } }
        }
    }

    private fun parseHeaderNames(csvRecord: CSVRecord) {
        headerNames = csvRecord.values().map { it.trim() }.toTypedArray()
        urlHeaderIndex = headerNames.indexOf("URL")
        if (urlHeaderIndex < 0) {
            urlHeaderIndex = headerNames.indexOf("url")
        }
    }

    /**
     * Convert the record to a cell.
     * */
    private fun recordAsCell(url: String, text: String?): ML.Record {
        return ML.Record("", 0, 0.0f, 0.0f, 0.0f, 0.0f, text = text, url = url)
    }

    /**
     * Build the CSV format.
     */
    private fun buildCSVFormat(): CSVFormat {
        // Header skipping stays off because buildRows reads the header names from record zero
        // itself.
        return CSVFormat.ORACLE.builder()
            .setSkipHeaderRecord(false)
            .build()
    }
}
