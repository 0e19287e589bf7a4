/*
 * Harvests a portal page from a local server through one ScentSession shared by all tests; the
 * PER_CLASS lifecycle lets BeforeAll and AfterAll be instance methods. Checks cover the mined
 * one-row-per-item table, its HTML, xlsx and JSON outputs, the async harvest's move from running
 * to done, and slim HTML cells keeping escaped text. Other tests encode an item page's nodes into
 * a data frame and export frames to CSV, singly and from eight threads into one file. Setup starts
 * Mongo, points the page store at it, then starts the server and session, and teardown closes the
 * session before the server.
 */
package ai.torrovo.scent.dm

import ai.torrovo.pulsar.skeleton.LoadTestPages.Companion.serve
import ai.torrovo.scent.context.ScentContexts
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.Schema
import ai.torrovo.scent.ml.data.SimpleDataFrame
import ai.torrovo.scent.skeleton.ScentSession
import ai.torrovo.stubs.mongo.MongoLauncher
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.nodes.Element
import org.jsoup.select.NodeTraversor
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Harvest a portal page served from this machine, whose out links lead to six item pages of one layout.
 * */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HarvestTest {
    private val items = HarvestTestPages.items
    private lateinit var server: HttpServer
    private lateinit var session: ScentSession
    private lateinit var portalUrl: String

    @BeforeAll
    fun setup() {
        val mongoPort = ServerSocket(0).use { it.localPort }
        MongoLauncher.start(mongoPort)
        // The servers property is set before the session is created below.
        System.setProperty("gora.mongodb.servers", "127.0.0.1:$mongoPort")

        server = serve { path ->
            when {
                path == "/portal.html" -> HarvestTestPages.portalPage()
                // For /item/3.html the number 3 is passed to itemPage, which shows items[2]; any
                // other path gives null, which serve answers with 404.
                path.startsWith("/item/") -> HarvestTestPages.itemPage(path.removePrefix("/item/").removeSuffix(".html").toInt())
                else -> null
            }
        }
        // The port is the one the system assigned to the server.
        portalUrl = "http://127.0.0.1:${server.address.port}/portal.html"
        session = ScentContexts.createSession()
    }

    @AfterAll
    fun tearDown() {
        session.close()
        server.stop(0)
    }

    @Test
    fun `harvest mines the item fields into a table, reports it and runs async`() {
        // #items is the list that holds the six item links on the portal page.
        val options = session.options("-outLinkSelector #items -topLinks 10 -cellType PLAIN_TEXT -projectId harvest-test")
        // harvest is a suspend function, hence runBlocking, and !! fails the test at once on a
        // null result.
        val result = runBlocking { session.harvest(portalUrl, options) }!!
        val tableGroup = result.tableGroup

        // a table with one row per item holds the fields of each item
        val table = tableGroup.tables.first { it.numRows == items.size }
        // mapNotNull drops empty cells, so only present values are searched.
        val cells = table.rows.map { row -> row.cells.mapNotNull { it?.value?.toString() } }
        items.forEach { item ->
            val row = cells.single { values -> values.any { it.contains(item.sku) } }
            assertTrue(row.any { it.contains(item.price) }, "price of ${item.sku} in $row")
            assertTrue(row.any { it.contains(item.name) }, "name of ${item.sku} in $row")
        }
        assertEquals(200, result.status.statusCode)

        // buildAll returns the written files keyed by path; the table view must be among them, and
        // every path must exist on disk.
        val exported = session.buildAll(tableGroup, options)
        assertTrue(exported.keys.any { it == tableGroup.tableViewPath } && exported.keys.all { it.exists() })
        assertTrue(Files.readString(tableGroup.tableViewPath).contains(items[0].sku))
        val xlsx = tableGroup.viewBaseDir.listDirectoryEntries("*.xlsx")
        assertTrue(xlsx.isNotEmpty())
        // Reads every cell of the first sheet of the first xlsx file as text; all six SKUs contain
        // SKU-100.
        val sheetText = XSSFWorkbook(xlsx.first().toFile()).use { wb -> wb.getSheetAt(0).flatMap { row -> row.map { it.toString() } } }
        assertTrue(sheetText.any { it.contains("SKU-100") }, "xlsx: $sheetText")
        // items[5] is the sixth item, SKU-1006.
        assertTrue(session.buildJson(tableGroup).contains(items[5].sku))

        // the async form: running first, then the result
        val asyncOptions = session.options("-outLinkSelector #items -cellType PLAIN_TEXT -projectId harvest-test-async")
        // The query part makes this url differ from the one harvested synchronously above.
        val id = session.submitHarvest("$portalUrl?async=1", asyncOptions)
        // Polled with 201 every time; the first status must not be done yet and must carry 201 or
        // 202.
        val first = session.getHarvestStatus(id, 201)
        assertTrue(!first.isDone && first.statusCode in listOf(201, 202), "first status: $first")
        var status = first
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 200 ms for up to 60 seconds; a status still not done by then fails the 200
        // check below.
        while (!status.isDone && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            status = session.getHarvestStatus(id, 201)
        }
        assertEquals(200, status.statusCode)
        assertTrue(status.result!!.tableGroup.tables.any { it.numRows == items.size })
    }

    @Test
    fun `harvest with the out links' anchor selector mines the item table`() {
        // -outLink picks the item anchors by their class instead of going through the #items list.
        val options = session.options("-outLink a.item -cellType PLAIN_TEXT -projectId harvest-test-anchor")
        val result = runBlocking { session.harvest("$portalUrl?ol=a.item", options) }!!
        assertTrue(result.tableGroup.tables.any { it.numRows == items.size })
    }

    @Test
    fun `harvest into slim HTML cells keeps the page's markup characters as text`() {
        val options = session.options("-outLinkSelector #items -cellType SLIM_HTML -projectId harvest-test-slim")
        val result = runBlocking { session.harvest("$portalUrl?cells=slim", options) }!!
        val cells = result.tableGroup.tables.flatMap { table -> table.rows.flatMap { row -> row.cells.mapNotNull { it?.value?.toString() } } }
        // Each description holds the escaped text &lt;new&gt;; slim HTML cells must keep it
        // escaped and never show a literal <new>.
        assertTrue(cells.any { "&lt;new&gt;" in it } && cells.none { "<new>" in it }, cells.toString())
    }

    @Test
    fun `encodeNodes gives one row per node`() {
        val options = session.options("")
        val document = session.loadDocuments(listOf(itemUrl(1)), options).first()
        var numElements = 0
        // Counts every node the traversal visits that matches the same Element predicate given to
        // encodeNodes, so one row per counted node is expected.
        NodeTraversor.traverse({ node, _ -> if (node is Element) ++numElements }, document.document)
        val df = session.encodeNodes(document, EncodeOptions(), { it is Element })
        assertEquals(numElements, df.recordCount)
        // Every row must have as many values as the schema has dimensions.
        assertTrue(df.rows.all { it.dimension == df.schema.dimension })
    }

    @Test
    fun `an exported frame writes its separator between the columns of the header and the rows`() {
        val path = Files.createTempDirectory("harvest-test-frame").resolve("nodes.csv")
        val document = session.loadDocuments(listOf(itemUrl(2)), session.options("")).first()
        val df = session.encodeNodes(document, EncodeOptions(datasetPath = path), { it is Element })
        val numRows = df.recordCount
        // The separator is changed after encoding and before export, and must still apply to the
        // header as well as the rows.
        df.separator = ";"
        df.use { it.export() }
        val lines = Files.readAllLines(path)
        // One header line plus one line per record.
        assertEquals(numRows + 1, lines.size)
        // Each line, header included, splits into schema.dimension + 1 fields.
        assertTrue(lines.all { it.split(";").size == df.schema.dimension + 1 })
    }

    @Test
    fun `frames exported at once from several threads to one file are all written`() {
        val path = Files.createTempDirectory("harvest-test-frames").resolve("nodes.csv")
        // Eight frames of 2000 points, each with 30 zero features, all set to write to the same
        // path.
        val frames = (1..8).map { SimpleDataFrame(Schema(), EncodeOptions(datasetPath = path), List(2000) { NodePoint(Element("div"), DoubleArray(30)) }) }
        // Each thread exports and closes its own frame, and join waits for all eight before the
        // file is read.
        frames.map { df -> thread { df.use { it.export() } } }.forEach { it.join() }
        // One header line in all plus 8 × 2000 = 16000 rows, with no second header and no row lost
        // to the concurrent writes.
        assertEquals(1 + 8 * 2000, Files.readAllLines(path).size)
    }

    /**
     * The absolute url of item i on the running server; it reads the server that setup created.
     */
    private fun itemUrl(i: Int) = "http://127.0.0.1:${server.address.port}/item/$i.html"
}
