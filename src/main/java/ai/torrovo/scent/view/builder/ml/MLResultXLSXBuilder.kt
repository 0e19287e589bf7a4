/*
 * Exports an ML result table to XLSX workbooks, one per filter strategy. buildAll takes each
 * filter's columns from the table, and build lays them out on a single "MLResult" sheet and writes
 * it under the output directory. The sheet opens with one header row per entry of
 * HEADER_DESCRIPTIONS. Its cluster ID and label rows are then overwritten with each column's
 * prediction and label. One data row per table URL follows, holding each column's text for that
 * URL. Layout runs in the order headers, rows, style, because styling reads header row 0.
 */
package ai.torrovo.scent.view.builder.ml

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.ml.ML
import ai.torrovo.scent.ml.MLResultTable
import ai.torrovo.scent.ml.clustering.ClusteringProject
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.nio.file.Files
import java.nio.file.Path

class MLResultXLSXBuilder(
    private val type: String,
    private val projectId: String,
    private val mlResultTable: MLResultTable,
    private val outputBaseDir: Path,
    private val columnsPerURL: Int = 20
): XLSXBuilder() {
    private val logger = getLogger(this)

    companion object {
        // Each line pairs a full row name with the short prefix used in that header row's cells,
        // and line order fixes the row index, so CLUSTER_ID must stay at row 1 and LABEL at row 2
        // for fillPredictionHeader and fillLabelHeader.
        val HEADER_DESCRIPTIONS = """
        HEADER:H
        CLUSTER_ID:C
        LABEL:L
        EXPERT_LABEL:E
        REVISED_LABEL:RE
        FORMAT_ANALYSIS:FA
        CONTENT_ANALYSIS:CA
        CONTEXT_VERIFICATION:CV
        OTHER_ANALYSIS:OA
        CLUSTER_ID_VERIFY:CIV
        SAMPLE:S
        """.trimIndent().split("\n")

        val HEADER_NAMES = HEADER_DESCRIPTIONS.map { it.substringBefore(":") }
        val HEADERS = HEADER_DESCRIPTIONS.map { it.substringAfter(":") }
    }

    fun buildAll() {
        // PERFECT gets the "perfect" identifier, while QUALIFIED gets an empty one so its file is
        // named after the project alone.
        val strategies = listOf(
            MLResultTable.Filter.PERFECT to "perfect",
            MLResultTable.Filter.QUALIFIED to "",
        ).map { ML.BuilderStrategy(it.first, it.second) }

        buildAll(strategies)
    }

    fun buildAll(strategies: List<ML.BuilderStrategy>) {
        strategies.forEach { (filter, identifier) ->
            val fileName = "$projectId.$identifier.xlsx".replace("..", ".")
            val outputFile = outputBaseDir.resolve(fileName)
            // The old file is removed before building, so a strategy whose layout throws leaves no
            // outdated workbook behind.
            Files.deleteIfExists(outputFile)

            try {
                val columns = mlResultTable.filterColumnList(filter)
                build(outputFile, columns)
            } catch (e: Exception) {
                // A failure is only logged, so the remaining strategies still run.
                logger.warn("Failed to build view with strategy $filter | {}", e.message)
            }
        }
    }

    fun build(outputFile: Path, orderedColumns: List<ML.Column>): Path {
        val workbook = build(orderedColumns)

        // newOutputStream creates or truncates the file, and use closes the stream even if writing
        // throws.
        Files.newOutputStream(outputFile).use {
            workbook.write(it)
        }

        return outputFile
    }

    fun build(orderedColumns: List<ML.Column>): XSSFWorkbook {
        // An empty column list yields a workbook with no sheet at all, so nothing is laid out or
        // styled.
        if (orderedColumns.isEmpty()) {
            logger.warn("No columns to write to XLSX file.")
            return XSSFWorkbook()
        }

        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("MLResult")
        createHeaders(orderedColumns, sheet)

        createRows(orderedColumns, sheet)

        setStyle(workbook)

        return workbook
    }

    private fun createHeaders(columns: List<ML.Column>, sheet: Sheet) {
        if (columns.isEmpty()) {
            logger.warn("No columns to write to XLSX file.")
            return
        }

        // Every header row spans columns.size + 2 cells: ID, URL, then one cell per column named
        // with the row's prefix and cell index, e.g. "C2", "C3".
        HEADERS.forEachIndexed { i, label -> writeHeader(i, label, columns.size + 2, sheet) }

        // Cell 0 of each header row is then changed from "ID" to the row's full name, e.g. row 1
        // becomes CLUSTER_ID.
        for (j in HEADER_NAMES.indices) {
            sheet.getRow(j).getCell(0).setCellValue(HEADER_NAMES[j])
        }

        fillPredictionHeader(sheet.getRow(1), columns)

        fillLabelHeader(sheet.getRow(2), columns)
    }

    private fun createRows(columns: List<ML.Column>, sheet: Sheet) {
        // Data rows start right after the header rows, at index 11.
        var rowNum = HEADERS.size
        mlResultTable.urls.forEachIndexed { i, url ->
            val row = sheet.createRow(rowNum)
            // For each column this takes the first cell with this URL, or null when that column
            // has none, which keeps records aligned with the header columns.
            val records = columns.map { column -> column.cells.firstOrNull { it.url == url } }
            // IDs are one-based while the URL list index is zero-based.
            writeRow(i + 1, url, row, records)
            ++rowNum
        }
    }

    private fun writeHeader2(rowNum: Int, label: String, columnCount: Int, sheet: Sheet) {
        val row = sheet.createRow(rowNum)

        row.createCell(0).setCellValue("ID")

        var k = 0
        for (j in 0 until columnCount) {
            if (k % columnsPerURL == 0) {
                val value = if (j == 0) "URL" else "URL$k"
                row.createCell(++k).setCellValue(value)
            }
            row.createCell(++k).setCellValue("$label$k")
        }
    }

    private fun fillPredictionHeader(predictionRow: Row, columns: List<ML.Column>) {
        // lastCellNum is one past the last cell index, so a row built by writeHeader for n columns
        // reports n + 2; a mismatch is only logged, and the loop below still maps cells to columns
        // by position.
        if (predictionRow.lastCellNum.toInt() != columns.size + 2) {
            logger.info("The cluster ID row does not match the columns.")
        }

        for (j in 2 until predictionRow.lastCellNum.toInt()) {
            val value = predictionRow.getCell(j).stringCellValue
            if (value.matches("C\\d+".toRegex())) {
                // Cell j maps to columns[j - 2] because cells 0 and 1 hold ID and URL; for a
                // column predicted as cluster 4, "C2" becomes "C4".
                val prediction = columns[j - 2].prediction
                predictionRow.getCell(j).setCellValue("C$prediction")
            }
        }
    }

    private fun fillLabelHeader(labelRow: Row, columns: List<ML.Column>) {
        if (labelRow.lastCellNum.toInt() != columns.size + 2) {
            logger.info("The label row does not match the columns.")
        }

        for (j in 2 until labelRow.lastCellNum.toInt()) {
            val value = labelRow.getCell(j).stringCellValue
            if (value.matches("L\\d+".toRegex())) {
                val label = columns[j - 2].label
                // A blank label keeps its placeholder, such as "L2", instead of leaving the cell
                // empty.
                if (label.isNotBlank()) {
                    labelRow.getCell(j).setCellValue(label)
                }
            }
        }
    }

    /**
     * Writes the ID and URL, then puts each record's text in cell index + 2 so it lines up with
     * the header columns; a null record gives an empty cell.
     */
    private fun writeRow(id: Int, url: String, row: Row, records: List<ML.Record?>) {
        row.createCell(0).setCellValue(id.toString())
        row.createCell(1).setCellValue(url)
        for (j in 2 until records.size + 2) {
            val record = records[j - 2]
            val text = record?.text ?: ""
            row.createCell(j).setCellValue(text)
        }
    }

    private fun writeRow2(id: Int, url: String, row: Row, records: List<ML.Record>) {
        row.createCell(0).setCellValue(id.toString())

        var k = 0
        for (j in records.indices) {
            val record = records[j]
            if (k % columnsPerURL == 0) {
                row.createCell(++k).setCellValue(url)
            }
            val text = record?.text ?: ""
            row.createCell(++k).setCellValue(text)
        }
    }
}

fun main() {
    // Builds the views for the project returned by lastProject and then prints its view path.
    val project = ClusteringProject.lastProject()
    project.buildXLSXViews()

    println("XLSX view built: ${project.xlsxViewPath}")
}
