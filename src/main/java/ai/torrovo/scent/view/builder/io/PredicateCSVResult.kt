/*
 * Reads CSV rows of labelled boxes on pages and groups them by URL and by prediction. load()
 * passes each .csv path to the private load(Path), which fills urlToColumns. Only after every file
 * is read does it count predictions and build predictionToColumns. A second call to load() adds
 * every record again to those counts and columns.
 */
package ai.torrovo.scent.view.builder.io

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.getLogger
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import java.io.File
import java.io.FileReader
import java.nio.file.Path
import kotlin.math.roundToInt

class PredicateCSVResult(
    private val csvPaths: List<Path>
) {
    private val logger = getLogger(this)

    data class Record(
        val label: String,
        val prediction: Int,
        val top: Float,
        val left: Float,
        val width: Float,
        val height: Float,
        val text: String,
        val url: String
    ) {
        val centerX = left + width / 2
        val centerY = top + height / 2
        // Sort key: the aligned row goes first, then the aligned column
        val order = alignY(centerY) * 10000 + alignX(centerX)

        // Rounds to the nearest multiple of 10. For example, 37 becomes 40 and 34 becomes 30, so a
        // row center of 123 and a column center of 57 give an order of 1200060.
        fun alignX(x: Float): Int {
            val w = 10
            return (x / w).roundToInt() * w
        }

        fun alignY(y: Float): Int {
            val h = 10
            return (y / h).roundToInt() * h
        }
    }

    /**
     * Its order is the integer mean of its records' orders, and it is 0 when it has no records.
     */
    class Column(
        val prediction: Int,
        val label: String,
        val records: MutableList<Record>,
    ) {
        /**
         * Evaluated on each access, so it covers the records added after construction.
         */
        val order get() = if (records.isEmpty()) 0L else records.sumOf { it.order.toLong() } / records.size
    }

    /**
     * Holds one record per prediction for each URL. A later row with the same URL and prediction
     * replaces the earlier one.
     */
    val urlToColumns = mutableMapOf<String, MutableMap<Int, Record>>()
    val predictions = Frequency<Int>()

    val predictionToColumns = mutableMapOf<Int, Column>()

    fun load() {
        if (csvPaths.isEmpty()) return

        csvPaths.forEach { path ->
            if (path.toString().endsWith(".csv")) {
                load(path)
            }
        }

        // Indexed once after every file is loaded, so each record is counted once.
        urlToColumns.values.forEach { records ->
            records.values.forEach { record -> predictions.add(record.prediction)  }
            // A column takes its label from the first record that creates it.
            records.forEach { (prediction, record) ->
                predictionToColumns.computeIfAbsent(prediction) { Column(prediction, record.label, mutableListOf()) }.records.add(record)
            }
        }
    }

    private fun load(csvPath: Path) {
        val csvFile = File(csvPath.toUri())
        if (!csvFile.exists()) return

        logger.info("Loading CSV | $csvFile")

        val format = CSVFormat.ORACLE.withHeader("label", "prediction", "top", "left", "width", "height", "text", "url").withSkipHeaderRecord(false)
        CSVParser(FileReader(csvFile), format).use { parser -> parser.forEach { row ->
            val url = row["url"]
            // Because the header is not skipped, a header line whose url cell reads "url" is
            // dropped by this check.
            if (!url.startsWith("http")) return@forEach

            val text = row["text"]
            val label = row["label"]
            // A cell that is not a number throws here. That ends loading for this file and all the
            // files after it.
            val prediction = row["prediction"].toInt()
            val top = row["top"].toFloat()
            val left = row["left"].toFloat()
            val width = row["width"].toFloat()
            val height = row["height"].toFloat()

            val record = Record(label, prediction, top, left, width, height, text, url)
            val columns = urlToColumns.computeIfAbsent(url) { mutableMapOf() }
            columns[record.prediction] = record
        } }
    }
}
