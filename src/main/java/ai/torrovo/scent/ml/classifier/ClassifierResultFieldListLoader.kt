/*
 * Reads classifier result CSV rows into ML.Record values. It reuses the clustering loader and
 * changes only the expected header columns and how each row is mapped.
 */
package ai.torrovo.scent.ml.classifier

import ai.torrovo.scent.ml.ML
import ai.torrovo.scent.ml.clustering.io.ClusteringResultFieldListLoader
import org.apache.commons.csv.CSVRecord
import java.nio.file.Path
import kotlin.math.roundToInt

class ClassifierResultFieldListLoader(csvPaths: List<Path>): ClusteringResultFieldListLoader(csvPaths) {
    override val headerNames: Array<String> =
        arrayOf(
            "prediction", "indexedLabel", "predictedLabel", "label", "labelOrder",
            "top", "left", "width", "height", "seq", "text", "url"
        )
    /**
     * Numeric columns are parsed as floats first, so a value like 3.0 is accepted. Prediction and
     * seq are then rounded, so 2.6 becomes 3.
     */
    override fun parseRecord(url: String, csvRecord: CSVRecord): ML.Record {
        // Prefer the classifier's output columns, falling back to the original ones when missing or blank
        val classifiedLabel = csvRecord["predictedLabel"].takeIf { !it.isNullOrBlank() } ?: csvRecord["label"]
        // Uses indexedLabel when it is present, otherwise prediction. A non-numeric value throws
        // NumberFormatException.
        val prediction = (csvRecord["indexedLabel"].takeIf { !it.isNullOrBlank() } ?: csvRecord["prediction"]).toFloat().roundToInt()
        val top = csvRecord["top"].toFloat()
        val left = csvRecord["left"].toFloat()
        val width = csvRecord["width"].toFloat()
        val height = csvRecord["height"].toFloat()
        val seq = csvRecord["seq"].toFloat().roundToInt()
        // labelOrder must be an integer string. Anything else, including a blank value, becomes
        // -1.
        val labelOrder = csvRecord["labelOrder"].toIntOrNull() ?: -1
        val text = csvRecord["text"]

        val recordUrl = csvRecord["url"]

        return ML.Record(
            classifiedLabel, prediction, top, left, width, height, seq, labelOrder, text, recordUrl
        )
    }
}
