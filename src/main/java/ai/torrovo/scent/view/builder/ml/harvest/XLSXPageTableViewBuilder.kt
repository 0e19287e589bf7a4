/*
 * Writes one spreadsheet file per table of a page table group. Tables are ordered by their aligned
 * top, and each gets its own workbook with a single sheet filled by XLSXTableViewBuilder. Each
 * workbook is then styled and saved under the group's view directory.
 */
package ai.torrovo.scent.view.builder.ml.harvest

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.entities.data
import ai.torrovo.scent.view.builder.ml.XLSXBuilder
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.nio.file.Files

class XLSXPageTableViewBuilder(
    val tableGroup: PageTableGroup,
    private val devMode: Boolean = false
) : XLSXBuilder() {
    private val logger = getLogger(this)
    private val tables = tableGroup.tables
    private lateinit var sampleTable: OpenMapTable
    private val projectId = tableGroup.projectId

    fun build() {
        // Because sampleTable is lateinit, this must run before it is read. An empty group falls
        // back to an empty table.
        sampleTable = tables.lastOrNull() ?: OpenMapTable(0)

        // The index i is the table's rank after sorting and also names its file. A failing table
        // is logged and skipped, which leaves a gap in the numbering while the remaining tables
        // are still written.
        tables.sortedBy { it.data.alignedTop }.forEachIndexed { i, table ->
            kotlin.runCatching { buildNthTable(table, i) }
                .onFailure { logger.error("Failed to build table $i", it) }
        }
    }

    private fun buildNthTable(table: OpenMapTable, i: Int) {
        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("MLResult")
        val tableViewBuilder = XLSXTableViewBuilder(sheet, devMode)
        tableViewBuilder.build(table)
        setStyle(workbook)

        val outputFile = tableGroup.viewBaseDir.resolve("$projectId.$i.xlsx")
        // The stream is closed by use, and an existing file with the same name is replaced.
        Files.newOutputStream(outputFile).use { workbook.write(it) }
    }
}
