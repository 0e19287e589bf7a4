package ai.torrovo.scent.ml

import ai.torrovo.scent.view.builder.ml.MLResultXLSXBuilder
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.nio.file.Files
import java.nio.file.Path

/**
 * Describes each column with the context of its cells: the context of a cell is the text of the same page's cells
 * in the [windowSize] columns before and after it (in the given column order), so an LLM can tell what a field
 * means from what stands around it. At most [rowLimit] cells are taken from each column.
 *
 * With an [xlsxFile] (a revised XLSX view), only the columns that the sheet still has are taken, in the sheet's
 * order, and a revised label in the sheet replaces the column's label.
 * */
class ContextualColumnsBuilder(
    private val columns: List<ML.Column>,
    private val rowLimit: Int = Int.MAX_VALUE,
    private val windowSize: Int = 5,
    private val xlsxFile: Path? = null
) {
    fun build(): List<ML.ContextualColumnDescription> {
        val revisedColumns = if (xlsxFile != null) reviseColumns(xlsxFile) else columns.map { it to it.label }
        val urlToTexts = revisedColumns.map { (column, _) -> column.cells.associate { it.url to it.text } }

        return revisedColumns.mapIndexed { j, (column, label) ->
            val cells = column.cells.take(rowLimit)
            val neighbors = urlToTexts.subList((j - windowSize).coerceAtLeast(0), (j + windowSize + 1).coerceAtMost(urlToTexts.size))
            val ownTexts = urlToTexts[j]
            val contexts = cells.map { cell ->
                neighbors.filter { it !== ownTexts }.mapNotNull { it[cell.url]?.takeIf { text -> text.isNotBlank() } }.joinToString(" | ")
            }

            ML.ContextualColumnDescription(
                column.prediction, label, column.screen,
                column.averageLeft, column.averageTop, column.averageWidth, column.averageHeight,
                cells.map { it.text }, windowSize, contexts.toMutableList()
            )
        }
    }

    /**
     * Reads the cluster id row ("C<prediction>") and the revised label row of the XLSX view's first sheet.
     * */
    private fun reviseColumns(xlsxFile: Path): List<Pair<ML.Column, String>> {
        val predictionToColumn = columns.associateBy { it.prediction }
        val formatter = DataFormatter()
        val headers = MLResultXLSXBuilder.HEADERS
        val clusterIdRowNum = headers.indexOf("C")
        val revisedLabelRowNum = headers.indexOf("RE")

        return Files.newInputStream(xlsxFile).use { XSSFWorkbook(it) }.use { workbook ->
            val sheet = workbook.getSheetAt(0)
            val clusterIdRow = sheet.getRow(clusterIdRowNum) ?: return emptyList()
            val revisedLabelRow = sheet.getRow(revisedLabelRowNum)
            (2 until clusterIdRow.lastCellNum).mapNotNull { j ->
                val prediction = formatter.formatCellValue(clusterIdRow.getCell(j)).removePrefix("C").toIntOrNull()
                val column = predictionToColumn[prediction] ?: return@mapNotNull null
                val revisedLabel = formatter.formatCellValue(revisedLabelRow?.getCell(j)).trim()
                // a placeholder like "RE5" is not a revised label
                val label = revisedLabel.takeIf { it.isNotEmpty() && !it.matches(Regex("RE\\d+")) } ?: column.label
                column to label
            }
        }
    }
}
