package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.skeleton.crawl.common.FetchEntry
import ai.torrovo.scent.dm.HarvestTestPages
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.Level2FeatureCalculator
import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.entities.data
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AutoMinerTest {
    private val items = HarvestTestPages.items

    @Test
    fun `mining six item pages of one layout gives a table with one row per item and its fields in columns`() {
        // the scent environment installs the layout features of scent; without a session the test does
        Level2FeatureCalculator.installFeatureCalculators()
        val options = HarvestOptions.parse("-cellType PLAIN_TEXT -projectId auto-miner-test", VolatileConfig())
        val portalUrl = HNormUrl("http://127.0.0.1/portal.html", options)
        val documents = (1..6).map { Documents.parse(HarvestTestPages.itemPage(it), "http://127.0.0.1/item/$it.html") }
        val task = AutoMiningTask(portalUrl, FetchEntry.createPageShell(portalUrl), documents.asSequence(), options.createItemOptions())
        val miner = AutoMiner()

        val tableGroup = miner.mine(task)

        val table = tableGroup.tables.first { it.numRows == items.size }
        // title column, field columns, URL column: the field attributes are not shifted onto the title column
        assertEquals("title", table.columns.first().data.display)
        // the title column's average length is that of the item pages' titles
        assertEquals(items.map { "${it.name} - Shop".length }.average(), table.columns.first().data.aveLen, 1e-9)
        assertEquals("URL", table.columns.last().data.display)
        val cells = table.rows.map { row -> row.cells.map { it?.value?.toString() ?: "" } }
        items.forEach { item ->
            // the fields of one page are in one row
            val row = cells.single { values -> values.any { it.contains(item.sku) } }
            assertTrue(row.any { it.contains(item.price) } && row.any { it.contains(item.name) }, "$row")
        }
        val priceColumn = cells.first().indexOfFirst { it.startsWith("$") }
        assertTrue(table.columns[priceColumn].data.hyperPath.isNotBlank())

        // the corpus is still open for updateTask after mining
        val status = miner.updateTask(task, HarvestTaskStatus("test", portalUrl.configuredUrl))
        assertEquals(items.size, status.nRecoverableDocuments)
        assertEquals(tableGroup.tables.size, status.nTables)
    }
}
