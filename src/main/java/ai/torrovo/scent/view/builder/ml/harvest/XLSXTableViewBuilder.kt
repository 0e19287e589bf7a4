/*
 * Writes one table into an Excel sheet: header rows first, then one sheet row per table row. A
 * single cursor, nextRowId, is shared by both steps, so build must write the head before the body,
 * and the cursor is never reset for another table. Sheet columns 0 and 1 hold the row index and
 * the URL, and table column j lands in sheet column j + 2. In the header, cells matching C\d+ in
 * row 1 and L\d+ in row 2 are replaced with each column's prediction and label.
 */
package ai.torrovo.scent.view.builder.ml.harvest

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.analysis.ML_VI
import ai.torrovo.scent.entities.data
import ai.torrovo.scent.view.builder.ml.MLResultXLSXBuilder
import ai.torrovo.scent.view.builder.ml.XLSXBuilder
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet

open class XLSXTableViewBuilder(
    val sheet: Sheet,
    val devMode: Boolean = false
): XLSXBuilder() {
    private val logger = getLogger(this)

    private var nextRowId = 0

    fun build(table: OpenMapTable) {
        buildTableHead(table)
        buildTableBody(table)
    }

    private fun buildTableHead(table: OpenMapTable) {
        buildTableHead0(table, sheet)
    }

    private fun buildTableHead0(table: OpenMapTable, sheet: Sheet) {
        // One header row is written per entry of HEADERS, each given columns.size + 2 as its width
        // so it also covers the index and URL columns. The loop below then names column 0 of each
        // of these rows.
        MLResultXLSXBuilder.HEADERS.forEach { writeHeader(nextRowId++, it, table.columns.size + 2, sheet) }

        for (j in MLResultXLSXBuilder.HEADER_NAMES.indices) {
            sheet.getRow(j).getCell(0).setCellValue(MLResultXLSXBuilder.HEADER_NAMES[j])
        }
        sheet.getRow(1).let { fillPredictionHeader(it, table.columns) }
        sheet.getRow(2).let { fillLabelHeader(it, table.columns) }
    }

    private fun buildTableBody(table: OpenMapTable) {
        table.rows.forEachIndexed { i, row -> appendRow(i, row) }
    }

    private fun appendRow(i: Int, row: OpenMapTable.Row) {
        val sheetRow = sheet.createRow(nextRowId++)
        // A row whose values are all null still takes a sheet row from the cursor, but that row
        // gets no cells.
        val sample = row.values.find { it != null } ?: return
        val url = row.data.normalizedUrl

        sheetRow.createCell(0).setCellValue(i.toString())
        sheetRow.createCell(1).setCellValue(url)
        appendStringRow(row, sheetRow)
    }

    private fun appendStringRow(row: OpenMapTable.Row, sheetRow: Row) {
        row.cells.forEachIndexed { j, cell ->
            val column = 2 + j
            val value = cell?.value
            if (value == null) {
                sheetRow.createCell(column).setCellValue("")
            } else {
                var strValue = value.toString().trim()

                when (value) {
                    is Double, is Float -> strValue = String.format("%.2f", value)
                    else -> {
                        if (strValue.matches("<a.+>.+</a>".toRegex())) {
                            strValue = ""
                        }
                    }
                }

                // These overrides run after formatting, so for a non-null cell the second column
                // shows the row's title and the last column shows the normalized URL.
                if (j == 1) {
                    strValue = row.data.title
                }

                if (j == row.cells.size - 1) {
                    strValue = row.data.normalizedUrl ?: ""
                }

                // In dev mode, the cell's ML_VI attribute is appended in brackets, and this
                // happens even after the overrides.
                if (devMode) {
                    val vi = cell?.attributes?.get(ML_VI) ?: ""
                    strValue += " [$vi]"
                }

                sheetRow.createCell(column).setCellValue(strValue)
            }
        }
    }

    private fun fillPredictionHeader(predictionRow: Row, columns: Array<OpenMapTable.Column>) {
        if (predictionRow.lastCellNum.toInt() != columns.size + 2) {
            logger.info("The cluster ID row does not match the columns.")
        }

        val lastCellNum = predictionRow.lastCellNum
        for (j in 2 until lastCellNum) {
            val placeholder = predictionRow.getCell(j).stringCellValue
            if (placeholder.matches("C\\d+".toRegex())) {
                // the first two sheet columns hold the index and the url
                val prediction = columns[j - 2].data.prediction.filter { it.isDigit() }
                predictionRow.getCell(j).setCellValue("C$prediction")
            }
        }
    }

    private fun fillLabelHeader(labelRow: Row, columns: Array<OpenMapTable.Column>) {
        if (labelRow.lastCellNum.toInt() != columns.size + 2) {
            logger.info("The label row does not match the columns.")
        }

        val lastCellNum = labelRow.lastCellNum
        for (j in 2 until lastCellNum) {
            val value = labelRow.getCell(j).stringCellValue
            if (value.matches("L\\d+".toRegex())) {
                val label = columns[j - 2].data.label
                // A blank label leaves the L placeholder in place.
                if (label.isNotBlank()) {
                    labelRow.getCell(j).setCellValue(label)
                }
            }
        }
    }
}
