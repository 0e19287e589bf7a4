/*
 * Turns a block summarizer's text summary into a diagnosis table. The first line becomes the
 * header and each later line becomes a row, with both split on the formatter's column separator.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.segment.BlockSummarizer
import org.apache.commons.lang3.StringUtils

@Deprecated("Use ML and X-SQL system instead")
class BlockSummaryFormatter(
        private val doc: FeaturedDocument,
        private val summary: BlockSummarizer,
        conf: ImmutableConfig
) : DiagnosisFormatter(conf) {
    /**
     * This is recomputed from summary.summaryString on every access, so process sees the summary
     * as it stands when process is called.
     */
    private val lines get() = summary.summaryString.split("\n")

    override fun process() {
        lines.forEachIndexed { lineno, line ->
            // The first line of the summary is the header
            if (lineno == 0) {
                // StringUtils.split treats adjacent separators as one and drops empty tokens, so a
                // run of separators never yields blank cells.
                val ss = StringUtils.split(line, columnSeparator)
                buildHeader(ss.asList())
                return@forEachIndexed
            }

            // A trailing newline makes Kotlin's split yield a final empty line, for example
            // "h\nr\n" gives three lines, and StringUtils.split turns that line into an empty row.
            val ss = StringUtils.split(line, columnSeparator)
            buildRow(ss.asList())
        }
    }
}
