package ai.torrovo.scent.common

import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.nio.file.Files
import java.nio.file.Path

/**
 * Converts a workbook to JSON: an object with one entry per sheet, its name to its rows, each row the list of its
 * cell texts as shown in the sheet (missing cells as "").
 * */
class Workbook2JSONConverter {
    private val formatter = DataFormatter()

    fun convert(xlsx: Path, out: Path) {
        val json = Files.newInputStream(xlsx).use { XSSFWorkbook(it) }.use { convert(it) }
        Files.writeString(out, json)
    }

    fun convert(workbook: XSSFWorkbook): String {
        val sheets = workbook.associate { sheet ->
            sheet.sheetName to (0..sheet.lastRowNum).map { i ->
                val row = sheet.getRow(i)
                if (row == null) listOf() else (0 until row.lastCellNum.coerceAtLeast(0)).map { formatter.formatCellValue(row.getCell(it)) }
            }
        }
        return prettyPulsarObjectMapper().writeValueAsString(sheets)
    }
}
