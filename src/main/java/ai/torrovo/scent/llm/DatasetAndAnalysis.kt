/*
 * Pairs a loaded workbook with its expert answers and prints the first sheet as space-separated
 * display text, one line per row.
 */
package ai.torrovo.scent.llm

import ai.torrovo.scent.llm.local.LocalDataExpertAnswer
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.PrintStream

data class DatasetAndAnalysis(
    val dataset: XSSFWorkbook,
    val analysis: List<LocalDataExpertAnswer>
) {
    fun show(n: Int = 20) {
        show(n, System.out)
    }
    
    fun show(n: Int, out: PrintStream) {
        val sheet = dataset.getSheetAt(0)
        val formatter = DataFormatter()
        // Example: n = 20 and lastRowNum = 5 prints rows 0 to 4; a missing row prints as an empty
        // line.
        for (i in 0 until sheet.lastRowNum.coerceAtMost(n)) {
            val row = sheet.getRow(i)
            for (j in 0 until (row?.lastCellNum?.toInt() ?: 0)) {
                val cell = row?.getCell(j)
                out.print(formatter.formatCellValue(cell))
                out.print(" ")
            }
            out.println()
        }
    }
}
