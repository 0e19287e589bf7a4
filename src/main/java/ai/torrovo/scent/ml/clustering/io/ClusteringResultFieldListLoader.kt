/*
 * Loads clustering-result CSV files into a table of records keyed by URL and then by prediction,
 * and can also copy filtered lines from the same files into a new file. load hands csvPaths to the
 * inherited loadAllCSV, and then wraps urlToRecords and predictionToColumns in an
 * MLResultFieldListTable. buildRows fills urlToRecords.
 */
package ai.torrovo.scent.ml.clustering.io

import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.scent.ml.ML
import ai.torrovo.scent.ml.MLResultFieldListTable
import ai.torrovo.scent.ml.MLResultLoader
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToInt

open class ClusteringResultFieldListLoader(
    private val csvPaths: List<Path>
) : MLResultLoader() {
    companion object {
        val EXAMPLE_RESOURCE = "data/hua/dataset.nodes.unsupervised.result.20000.field.list.csv"
    }

    override val headerNames = ML.Record.FIELD_NAMES

    private val urlColumnIndex get() = headerNames.indexOf("url")

    override fun load(): MLResultFieldListTable {
        super.loadAllCSV(csvPaths)

        return MLResultFieldListTable(urlToRecords, predictionToColumns)
    }

    override fun buildRows(csvParser: CSVParser) {
        // Looked up once before the loop, because the getter recomputes indexOf on every access.
        val urlId = urlColumnIndex

        csvParser.forEach { csvRecord ->
            val url = csvRecord.get(urlId)
            if (!URLUtils.isStandard(url)) {
                return@forEach
            }

            val cell = parseRecord(url, csvRecord)
            // Within one URL, a later row with the same prediction replaces the earlier one, and
            // the LinkedHashMap keeps predictions in first-seen order.
            urlToRecords.computeIfAbsent(url) { LinkedHashMap() }[cell.prediction] = cell
        }
    }

    fun filterDatasets(
        outputPath: Path,
        lineFilter: (String) -> Boolean,
        recordFilter: (ML.Record) -> Boolean = { true }
    ) {
        // Raw lines from every file, header lines included, reach lineFilter before
        // ML.Record.parse runs. The output joins the records' string forms with the platform
        // separator and adds no trailing newline.
        val lines = csvPaths.asSequence()
            .flatMap { path -> Files.readAllLines(path).asSequence() }
            .filter(lineFilter)
            .map { ML.Record.parse(it) }
            .filter(recordFilter)
        Files.writeString(outputPath, lines.joinToString(System.lineSeparator()))
    }

    protected open fun parseRecord(url: String, csvRecord: CSVRecord): ML.Record {
        val label = csvRecord.get("label")
        // Numeric columns are read as floats, and prediction and seq are rounded, so "2.6" becomes
        // 3.
        val prediction = csvRecord.get("prediction").toFloat().roundToInt()
        val top = csvRecord.get("top").toFloat()
        val left = csvRecord.get("left").toFloat()
        val width = csvRecord.get("width").toFloat()
        val height = csvRecord.get("height").toFloat()
        val seq = csvRecord.get("seq").toFloat().roundToInt()
        val text = csvRecord.get("text")
        val recordUrl = csvRecord.get("url")

        return ML.Record(label, prediction, top, left, width, height, seq, -1, text, recordUrl)
    }
}
