/*
 * Loads ML prediction results from CSV files into shared maps that subclasses fill and read. A
 * caller passes paths to loadAllCSV, which parses each existing file through the subclass's
 * buildRows into urlToRecords. It then groups the records of every URL into one column per
 * prediction and links those columns in order. A separate routine splits the first URL's cells
 * into rectangular blocks found from rows and columns of aligned cells.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.math.geometric.area
import ai.torrovo.pulsar.common.math.geometric.str
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import java.awt.Rectangle
import java.io.File
import java.io.FileReader
import java.nio.file.Path

abstract class MLResultLoader {
    private val logger = getLogger(this)

    /**
     * Per URL, records keyed by prediction; buildPredictionToColumnIndex reads the inner key as
     * the prediction, so subclasses must key records that way.
     */
    val urlToRecords = mutableMapOf<String, MutableMap<Int, ML.Record>>()
    /**
     * One column per prediction, whose label comes from the first record seen with that
     * prediction.
     */
    val predictionToColumns = mutableMapOf<Int, ML.Column>()
    /**
     * Counts records per prediction across all URLs.
     */
    val predictions = Frequency<Int>()

    open val headerNames = ML.Record.FIELD_NAMES

    protected open fun loadAllCSV(csvPaths: List<Path>) {
        if (csvPaths.isEmpty()) {
            return
        }

        // Paths not ending in ".csv" are skipped; the column index and the previous/next links are
        // built once after every file is loaded, so each record is indexed once and columns from
        // all files are chained together.
        csvPaths.forEach { if (it.toString().endsWith(".csv")) loadCSV(it) }

        buildPredictionToColumnIndex()
        buildColumnBidiList()
    }

    /**
     * A missing file is skipped without error; the reader is closed by use even if buildRows
     * throws.
     */
    protected fun loadCSV(csvPath: Path) {
        val csvFile = File(csvPath.toUri())
        if (!csvFile.exists()) {
            return
        }

        logger.info("Loading CSV file | {}", csvPath)

        CSVParser(FileReader(csvFile), format).use { buildRows(it) }
    }

    abstract fun load(): MLResultTable

    abstract fun buildRows(csvParser: CSVParser)

    private fun divideCellsInToBlocks() {
        if (urlToRecords.isEmpty()) {
            return
        }

        // Only the first URL's cells are divided into blocks.
        val cells = urlToRecords.values.first().values
        if (cells.isEmpty()) {
            return
        }

        // Blocks must not touch any cell that fits within 400 by 400, so larger cells can lie
        // inside a block.
        val testCellRectangles = cells.map { it.rectangle }.filter { it.width <= 400 && it.height <= 400 }
        val maxRight = cells.maxOf { it.right } + 1
        val maxBottom = cells.maxOf { it.bottom } + 1
        val horizontalCollinearCells = cells.groupBy { ML.Record.alignY(it.y, 2) }
        val verticalCollinearCells = cells.groupBy { ML.Record.alignX(it.x, 2) }
        // Keeping the five largest group sizes lets the filters below keep every group at least as
        // large as the fifth, so ties can keep more than five lines.
        val horizontalLineSizes = horizontalCollinearCells.values.map { it.size }.sortedDescending().take(5)
        val verticalLineSizes = verticalCollinearCells.values.map { it.size }.sortedDescending().take(5)

        val horizontalLines = horizontalCollinearCells
            .filter { it.value.size >= horizontalLineSizes.last() }
            .keys.toMutableList().also { it.add(0); it.add(maxRight.toInt()) }.sorted()
        val verticalLines = verticalCollinearCells
            .filter { it.value.size >= verticalLineSizes.last() }
            .keys.toMutableList().also { it.add(0); it.add(maxBottom.toInt()) }.sorted()

        println(horizontalLineSizes.joinToString())
        println(horizontalLines.joinToString())
        println(verticalLineSizes.joinToString())
        println(verticalLines.joinToString())

        val testBlocks = generateTestBlocks(verticalLines, horizontalLines)
        logger.info("Total {} horizontal lines and {} vertical lines, {} test blocks for {} cells",
            horizontalLines.size, verticalLines.size, testBlocks.size, cells.size)

        val blocks = testBlocks.filter { block -> testCellRectangles.none { it.intersects(block) } }
        logger.info("Total {} blocks. {}", blocks.size, blocks.joinToString(", ") { it.str })
        // Each cell gets the 1-based index of the first block that wholly contains it;
        // return@forEach stops at that block and moves to the next cell.
        cells.forEach { cell ->
            blocks.forEachIndexed { i, block -> if (block.contains(cell.rectangle)) { cell.block = 1 + i; return@forEach } }
        }
    }

    /**
     * When the rectangles don't overlap, the intersection has a negative width or height, so the
     * result is false.
     */
    internal fun isIntersected(block: Rectangle, cellRectangle: Rectangle): Boolean {
        val intersection = block.intersection(cellRectangle)
        return intersection.width >= 5 && intersection.height >= 5
    }

    /**
     * Every pair of lines with i ≤ i2 and j ≤ j2 is tried. For xs=[0,500] and ys=[0,400], pair
     * (0,500)×(0,400) gives x=-1, width 501, y=-1, height 401; both sides reach 100, so it is kept
     * if its area reaches 160000. A pair of the same line gives width 1 and is dropped.
     */
    internal fun generateTestBlocks(xs: List<Int>, ys: List<Int>): List<Rectangle> {
        val rects = ArrayList<Rectangle>()
        for (i in 0 until xs.lastIndex) {
            val x1 = xs[i]
            for (i2 in i until xs.size) {
                val x2 = xs[i2]
                for (j in 0 until ys.lastIndex) {
                    val y1 = ys[j]
                    for (j2 in j until ys.size) {
                        val y2 = ys[j2]
                        val rect = Rectangle(x1 - 1, y1 - 1, x2 - x1 + 1, y2 - y1 + 1)
                        if (rect.width >= 100 && rect.height >= 100 && rect.area >= 160000) {
                            rects.add(rect)
                        }
                    }
                }
            }
        }

        return rects
    }

    /**
     * Columns are linked in ascending order, the first having no previous and the last no next.
     */
    private fun buildColumnBidiList() {
        val sortedColumns = predictionToColumns.values.sortedBy { it.order }
        sortedColumns.forEachIndexed { i, column ->
            column.previous = sortedColumns.getOrNull(i - 1)
            column.next = sortedColumns.getOrNull(i + 1)
        }
    }

    private fun buildPredictionToColumnIndex() {
        urlToRecords.values.forEach { columns ->
            columns.values.forEach { predictions.add(it.prediction) }

            columns.forEach { (prediction, record) ->
                val column = predictionToColumns.computeIfAbsent(prediction) { ML.Column(prediction, record.label, ArrayList()) }
                column.cells.add(record)
            }
        }
    }

    /**
     * Setting the header names with setSkipHeaderRecord(false) maps fields by name but still hands
     * a header line in the file to buildRows as a data row; with no names, fields are read by
     * index.
     */
    private fun buildCSVFormat(): CSVFormat {
        val builder = CSVFormat.ORACLE.builder()
        if (headerNames.isNotEmpty()) {
            builder.setHeader(*headerNames).setSkipHeaderRecord(false)
        }

        return builder.build()
    }

    /**
     * A new format is built on each access, so it reflects an overridden headerNames.
     */
    open val format: CSVFormat get() = buildCSVFormat()
}
