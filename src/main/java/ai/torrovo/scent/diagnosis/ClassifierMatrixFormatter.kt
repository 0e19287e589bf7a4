/*
 * Renders a fragment classifier's score matrix as a table, with one row per fragment and one
 * column per diagnose label. process sets a caption naming this class and the classifier class,
 * then builds the table. buildTable turns each fragment index into formatted cells plus a score
 * sum and keeps only rows whose sum is above zero.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.scent.classifier.FragmentClassifier
import ai.torrovo.scent.dom.nodes.DocumentFragment
import org.apache.commons.math3.linear.RealMatrix
import java.text.DecimalFormat

@Deprecated("Use ML and X-SQL system instead")
class ClassifierMatrixFormatter(
        private val classifier: FragmentClassifier,
        conf: ImmutableConfig
) : DiagnosisFormatter(conf) {

    val fragments = classifier.fragments
    val labels = classifier.labels
    val scoreMatrix = classifier.scoreMatrix

    /**
     * This defaults to every classifier label, and the header and the cell positions follow the
     * order of this list.
     */
    val diagnoseLabels = conf.getTrimmedStrings("scent.diagnose.classifier.block.labels", *labels)


    override fun process() {
        setCaption("${this::class.java.name} - ${classifier::class.java.simpleName}")
        buildTable()
    }

    private fun buildTable() {
        buildHeader(classifier.javaClass.simpleName, *diagnoseLabels)

        fragments.indices
                .map { i -> buildRowValues(i) }
                .filter { it.second > 0 }
                .map { it.first }
                .forEach { buildRow(*it) }
    }

    private fun buildRowValues(row: Int): Pair<Array<String>, Double> {
        // Slot 0 holds the element name, cut to 30 characters. Slots for diagnose labels that the
        // classifier lacks stay as empty strings.
        val values = Array(1 + diagnoseLabels.size) { "" }

        val ele = fragments[row]
        values[0] = ele.elementName.take(30)

        var sum = 0.0
        for (col in labels.indices) {
            if (labels[col] in diagnoseLabels) {
                val score = scoreMatrix.getEntry(row, col)
                sum += score
                // Columns follow the order of the diagnose labels in the header
                values[diagnoseLabels.indexOf(labels[col]) + 1] = formatScore(score)
            }
        }

        return Pair(values, sum)
    }

    /**
     * For example, a score of 0.0 gives a dot padded to 14 characters, 0.45 gives "0.45" padded to
     * 12, and 1.0 gives "1". Negative scores take the middle branch.
     */
    private fun formatScore(score: Double) = when {
        score == 0.0 -> "%-14s".format(".")
        score < 0.60 -> "%-12.2f".format(score)
        else -> DecimalFormat("#.#").format(score)
    }
}
