/*
 * Shared helpers for XLSX builders. writeHeader lays out a header row of ID, URL and numbered
 * label cells, and setStyle applies one plain cell style to every column of the "MLResult" sheet
 * that has a cell in row 0.
 */
package ai.torrovo.scent.view.builder.ml

import org.apache.commons.lang3.SystemUtils
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFWorkbook

abstract class XLSXBuilder {

    protected fun writeHeader(rowNum: Int, label: String, columnCount: Int, sheet: Sheet) {
        val row = sheet.createRow(rowNum)
        row.createCell(0).setCellValue("ID")
        row.createCell(1).setCellValue("URL")
        // Label numbering starts at 2, the cell index, so with label "C" and columnCount 5 the
        // cells read ID, URL, C2, C3, C4.
        var j = 2
        while (j < columnCount) {
            row.createCell(j).setCellValue(label + j)
            j += 1
        }
    }

    protected fun setStyle(workbook: XSSFWorkbook) {
        // Styling depends on the sheet name used by the caller and on row 0 existing; if either is
        // missing it does nothing.
        val sheet = workbook.getSheet("MLResult")?: return
        val headerRow = sheet.getRow(0) ?: return

        val cellStyle = createCellStyle(workbook);

        // The index walks row 0's cells in order, which matches the column indices only when the
        // row has no gaps, as writeHeader produces.
        headerRow.forEachIndexed { j, _ ->
            sheet.autoSizeColumn(j)
            sheet.setDefaultColumnStyle(j, cellStyle)
        }
    }

    /**
     * Builds one style: an 11-point regular font, left and vertically centered alignment, and a
     * thin light green right border.
     */
    protected fun createCellStyle(workbook: XSSFWorkbook): XSSFCellStyle {
        /* Style the cell */
        val cellStyle = workbook.createCellStyle()

        /* Set Font Size */
        val font = workbook.createFont()
        if (SystemUtils.IS_OS_WINDOWS) {
        }
        font.bold = false
        font.fontHeightInPoints = 11.toShort()
        cellStyle.setFont(font)
        cellStyle.alignment = HorizontalAlignment.LEFT
        cellStyle.verticalAlignment = VerticalAlignment.CENTER

        /* Set the right border */cellStyle.borderRight = BorderStyle.THIN
        cellStyle.rightBorderColor = IndexedColors.LIGHT_GREEN.index

        return cellStyle
    }

}
