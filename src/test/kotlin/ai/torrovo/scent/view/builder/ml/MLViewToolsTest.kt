/*
 * Drives the ML view tools through their main functions and builders on small projects written as
 * CSV part files under a temporary MLPaths base dir. The HTML, JSON, XLSX, prompt and text outputs
 * are then read back with Jsoup, Jackson and POI. The clustering tests share one project of three
 * pages, each with title, price, rating and seller blocks, split over two part files. The
 * classifier tool runs on a daemon thread and is polled until its files appear.
 */
package ai.torrovo.scent.view.builder.ml

import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.ml.DataFrameEncoder
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.clustering.ClusteringProject
import ai.torrovo.scent.ml.clustering.PromptFile
import ai.torrovo.scent.view.builder.PredicateResult2HTMLBuilder
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Jsoup
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ai.torrovo.scent.llm.main as assignAnalysisMain
import ai.torrovo.scent.ml.main as dataFrameEncoderMain
import ai.torrovo.scent.view.builder.main as predicateResult2HTMLMain
import ai.torrovo.scent.view.builder.ml.classifier.main as classifierViewsMain
import ai.torrovo.scent.view.builder.ml.clustering.main as clusteringViewsMain

/**
 * The 005 tools on small clustering and classifier projects made under a temporary MLPaths base dir.
 */
class MLViewToolsTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so no project carries
     * over from one test to the next.
     */
    @TempDir
    lateinit var base: Path

    private val id = "p1700000000"
    private val urls = (1..3).map { "http://127.0.0.1:8080/item/$it" }

    @BeforeEach
    fun setUp() {
        // MLPaths dirs resolved from here on lie under base, and tearDown clears the property
        // again.
        System.setProperty(MLPaths.BASE_DIR_KEY, base.toString())
    }

    @AfterEach
    fun tearDown() {
        System.clearProperty(MLPaths.BASE_DIR_KEY)
    }

    /**
     * label, prediction, top, left, width, height, seq, text, url; pages 1-2 in one part file, page 3 in another.
     */
    private fun createClusteringProject(): ClusteringProject {
        val csvDir = MLPaths.unsupervisedTaskResultBaseDir.resolve("$id/predictionAndMinimalFeatures")
        Files.createDirectories(csvDir)
        Files.writeString(csvDir.resolveSibling("clusteringInfo.txt"), "projectId: $id\n")
        // The prediction is the cluster id: title 0, price 1, rating 2 and seller 3, at tops 100
        // to 250. In "$1$i.99" a dollar sign before a digit stays literal, so page 1's price is
        // $11.99 and page 3's is $13.99.
        fun rows(i: Int) = listOf(
            "title,0,100,10,100,20,1,Item $i,${urls[i - 1]}",
            "price,1,150,10,100,20,2,$1$i.99,${urls[i - 1]}",
            "rating,2,200,10,100,20,3,$i.5 stars,${urls[i - 1]}",
            "seller,3,250,10,100,20,4,Shop $i,${urls[i - 1]}",
        )
        Files.write(csvDir.resolve("part-00000.csv"), rows(1) + rows(2))
        // Page 3 sits alone in a second part file, so every view has to combine both files.
        Files.write(csvDir.resolve("part-00001.csv"), rows(3))
        return ClusteringProject(id)
    }

    /**
     * Reads the first sheet as text, one list per row up to its last cell. DataFormatter turns a
     * missing cell into an empty string.
     */
    private fun readSheet(path: Path): List<List<String>> {
        val formatter = DataFormatter()
        return XSSFWorkbook(Files.newInputStream(path)).use { wb ->
            wb.getSheetAt(0).map { row -> (0 until row.lastCellNum).map { formatter.formatCellValue(row.getCell(it)) } }
        }
    }

    @Test
    fun `builds HTML, JSON, XLSX and prompt views of every row`() {
        val project = createClusteringProject()
        clusteringViewsMain()

        val views = project.viewBaseDir
        listOf("", ".perfect", ".qualified", ".top2ScreenQualified", ".all").forEach { ident ->
            val doc = Jsoup.parse(views.resolve("$id$ident.html").readText())
            val rows = doc.select("tbody tr")
            assertEquals(3, rows.size, ident)
            assertTrue(rows.text().contains("Shop 3") && rows.text().contains("$11.99"), ident)
        }

        // each column holds one cell per page: the two part files are indexed once
        val columns = jacksonObjectMapper().readTree(views.resolve("$id.json").toFile())
        assertEquals(listOf(1, 0, 2, 3), columns.map { it["prediction"].asInt() }) // price first, then by seq
        columns.forEach { assertEquals(3, it["cells"].size()) }
        assertEquals(4, jacksonObjectMapper().readTree(views.resolve("$id.columns.json").toFile()).size())

        val sheet = readSheet(project.xlsxViewPath)
        assertEquals(listOf("C1", "C0", "C2", "C3"), sheet[1].drop(2))
        // Rows 0 to 10 are headers, so the three pages fill rows 11 to 13, 14 rows in all. A data
        // row holds the 1-based page number, the url, then the cells in column order.
        assertEquals(listOf("1", urls[0], "$11.99", "Item 1", "1.5 stars", "Shop 1"), sheet[11])
        assertEquals(14, sheet.size)

        // one prompt per column; the price column is "remarkable"
        val prompts = project.promptViewBaseDir.listDirectoryEntries().map { it.name }.sorted()
        // Prompt files are named prompt.<id>.<prediction>.txt, with .remarkable before .txt for
        // the flagged column. PromptFile.fromFileName gives an empty tag when there is none.
        assertEquals(listOf("prompt.$id.0.txt", "prompt.$id.1.remarkable.txt", "prompt.$id.2.txt", "prompt.$id.3.txt"), prompts)
        assertEquals(PromptFile(id, 1, "remarkable"), PromptFile.fromFileName(prompts[1]))
        assertEquals(PromptFile(id, 0, ""), PromptFile.fromFileName(prompts[0]))
        val prompt = project.promptViewBaseDir.resolve(prompts[1]).readText()
        assertTrue(prompt.contains("ADDITIONAL GUIDE BEGIN") && prompt.contains("\"projectID\":\"$id\",\"prediction\":1"))
        // A prompt row holds the 0-based page index, the column's own cell, then the page's other
        // cells joined by " | ". Page 3 therefore reads 2, $13.99, Item 3 | 3.5 stars | Shop 3,
        // separated by tabs.
        assertTrue(prompt.contains("0\t$11.99\tItem 1 | 1.5 stars | Shop 1\n"), prompt)
        assertTrue(prompt.contains("2\t$13.99\tItem 3 | 3.5 stars | Shop 3\n"), prompt)
        assertTrue(views.resolve("$id.txt").readText().contains("1\tShop 2\t"))
    }

    @Test
    fun `builds the views again after a build that failed`() {
        val project = createClusteringProject()
        val part = project.predictionAndMinimalFeaturesDir.resolve("part-00001.csv")
        val rows = Files.readAllLines(part)
        // The extra row has the top x, which is not a number, and adds a fourth page. buildViews
        // is called without a wrapper, so it must return without throwing on this input.
        Files.write(part, rows + "title,0,x,10,100,20,1,Item 4,http://127.0.0.1:8080/item/4")
        project.buildViews()

        Files.write(part, rows)
        // With the part file restored, a new ClusteringProject on the same id must build the views
        // despite what the failed build left behind.
        ClusteringProject(id).buildViews()
        assertTrue(Files.exists(project.htmlViewPath))
    }

    @Test
    fun `writes every column of the newest project, which has only results, into the XLSX views`() {
        val project = createClusteringProject()
        // This is the main of this package, not one of the aliased ones, and it finds the project
        // created just above.
        main()

        val sheet = readSheet(project.xlsxViewPath)
        assertEquals(listOf("CLUSTER_ID", "URL", "C1", "C0", "C2", "C3"), sheet[1])
        assertEquals(listOf("price", "title", "rating", "seller"), sheet[2].drop(2))
        assertEquals(listOf(urls[2], "$13.99", "Item 3", "3.5 stars", "Shop 3"), sheet[13].drop(1))
        assertEquals(listOf("C1", "C0", "C2", "C3"), readSheet(project.viewBaseDir.resolve("$id.perfect.xlsx"))[1].drop(2))
    }

    @Test
    fun `rebuilds the classifier views once when the result changes`() {
        val dir = MLPaths.predictionDatasetBaseDir.resolve("p1700000001")
        val csvDir = dir.resolve("output/predictionAndMinimalFeatures")
        Files.createDirectories(csvDir)
        val predictInfo = Files.writeString(dir.resolve("predictInfo.txt"), "model: test\n")
        // prediction, indexedLabel, predictedLabel, label, labelOrder, top, left, width, height, seq, text, url
        fun rows(i: Int) = listOf(
            "0.0,0.0,Product Name,Product Name,0,100,10,100,20,1,Item $i,${urls[i - 1]}",
            "1.0,1.0,Price USD,,1,150,10,100,20,2,$1$i.99,${urls[i - 1]}",
        )
        val csv = Files.write(csvDir.resolve("part-00000.csv"), rows(1) + rows(2))
        val xlsx = dir.resolve("output/predictionAndMinimalFeatures.views/p1700000001.xlsx")
        // The test takes a change in this file's modification time as the sign of a new build.
        val info = dir.resolve("viewBuilderInfo.txt")

        // classifierViewsMain keeps running and rebuilds when its input changes, so it gets a
        // daemon thread. runCatching keeps the exception from the final interrupt from escaping
        // the thread.
        val thread = Thread { runCatching { classifierViewsMain() } }.apply { isDaemon = true; start() }
        try {
            awaitTrue { Files.exists(xlsx.resolveSibling("p1700000001.json")) }
            assertEquals(listOf("C0", "C1"), readSheet(xlsx)[1].drop(2))
            // The price rows have an empty label field, so Price USD here comes from their
            // predictedLabel column.
            assertEquals(listOf("Product Name", "Price USD"), readSheet(xlsx)[2].drop(2))
            assertEquals(13, readSheet(xlsx).size)
            val built = info.getLastModifiedTime()

            Files.write(csv, rows(1) + rows(2) + rows(3))
            Files.writeString(predictInfo, "model: test 2\n")
            awaitTrue { info.getLastModifiedTime() != built && Files.exists(xlsx.resolveSibling("p1700000001.json")) }
            val rebuilt = info.getLastModifiedTime()
            // After 1.5 s the mark must be unchanged, because one change of input leads to one
            // rebuild, not a rebuild on every poll.
            Thread.sleep(1500)
            assertEquals(rebuilt, info.getLastModifiedTime())
            assertEquals(listOf("3", urls[2], "Item 3", "$13.99"), readSheet(xlsx)[13])
            assertTrue(xlsx.resolveSibling("p1700000001.json").readText().contains("Item 3"))
        } finally {
            // The tool is interrupted and given up to 5 s to end. As a daemon thread it cannot
            // keep the JVM alive if it doesn't stop.
            thread.interrupt()
            thread.join(5000)
        }
    }

    @Test
    fun `fills the expert analysis from the answer files into the XLSX`() {
        val project = createClusteringProject()
        Files.createDirectories(project.viewBaseDir)
        project.buildXLSXViews()
        Files.copy(project.xlsxViewPath, project.revisedXlsxViewPath)
        val answers = Files.createDirectories(project.promptTaskResultBaseDir)
        // An answer names the field, gives four analyses and the cluster id as a string. Its
        // sample 0:Price0 appears in row 10 of the sheet as Price0.
        fun answer(name: String, prediction: Int) = """{"samples":["0:${name}0"],"namingTask":{"fieldName":"$name","analysis":
            |{"formatAnalysis":"F$name","contentAnalysis":"C$name","contextVerification":"V$name","otherAnalysis":"O$name"}},
            |"metadata":{"prediction":"$prediction"}}""".trimMargin()
        Files.writeString(answers.resolve("prompt.$id.1.remarkable.answer.json"), answer("Price", 1))
        Files.writeString(answers.resolve("prompt.$id.0.answer.json"), answer("Title", 0))

        assignAnalysisMain()

        val sheet = readSheet(project.explainedXlsxViewPath)
        // column 2 is C1 (price), 3 is C0 (title), 4 and 5 have no answer
        assertEquals(listOf("Price", "Title", ".", "."), sheet[3].drop(2))
        assertEquals(listOf("FPrice", "FTitle", ".", "."), sheet[5].drop(2)) // FORMAT_ANALYSIS
        assertEquals(listOf("CPrice", "CTitle", ".", "."), sheet[6].drop(2)) // CONTENT_ANALYSIS
        // Clusters without an answer show a dot in the name and analysis rows, N/A in row 9 and an
        // empty cell in row 10. The data rows are kept, as Shop 2 in row 12 shows.
        assertEquals(listOf("1", "0", "N/A", "N/A"), sheet[9].drop(2))
        assertEquals(listOf("Price0", "Title0", "", ""), sheet[10].drop(2))
        assertEquals("Shop 2", sheet[12][5])
    }

    @Test
    fun `turns a predicate CSV into an HTML table`() {
        val csv = base.resolve("predicate.csv")
        Files.write(csv, listOf(
            "label,prediction,top,left,width,height,text,url",
            "title,0,100,10,100,20,Item 1,${urls[0]}",
            "price,1,300,10,100,20,$11.99,${urls[0]}",
            "title,0,100,10,100,20,Item <2>,${urls[1]}",
        ))
        val html = base.resolve("out/predicate_results.html")
        // The tool reads its input and output paths from these properties, and the finally block
        // clears them so no later test sees them.
        System.setProperty("scent.predicate.csv", csv.toString())
        System.setProperty("scent.predicate.html", html.toString())
        try {
            predicateResult2HTMLMain()
        } finally {
            System.clearProperty("scent.predicate.csv")
            System.clearProperty("scent.predicate.html")
        }

        val doc = Jsoup.parse(html.readText())
        assertEquals(listOf("ID", "URL", "title", "price"), doc.select("thead th").map { it.text() })
        assertEquals(listOf("1", urls[0], "Item 1", "$11.99"), doc.select("tbody tr").first()!!.select("td").map { it.text() })
        // A page without a price gets an empty cell. Item <2> comes back as text, so the tool
        // escapes the markup, and the out dir, missing beforehand, is created by the tool.
        assertEquals(listOf("2", urls[1], "Item <2>", ""), doc.select("tbody tr")[1].select("td").map { it.text() })
    }

    @Test
    fun `orders the columns by their place on the page, not by how many pages have them`() {
        val csv = base.resolve("predicate.csv")
        Files.write(csv, urls.map { "title,0,100,10,100,20,Item,$it" } + "price,1,150,10,100,20,$1.99,${urls[0]}")
        val html = PredicateResult2HTMLBuilder(listOf(csv), base.resolve("predicate.html")).build()

        assertEquals(listOf("ID", "URL", "title", "price"), Jsoup.parse(html.readText()).select("thead th").map { it.text() })
    }

    @Test
    fun `builds the encoder's empty data frame`() {
        // After the encoder's main has run, a new DataFrameEncoder with default options has the
        // three feature columns and no rows.
        dataFrameEncoderMain()

        val encoder = DataFrameEncoder(EncodeOptions())
        assertEquals(listOf("numericFeatures", "nominalFeatures", "textFeatures"), encoder.df.columnNames())
        assertEquals(0, encoder.df.rowsCount())
    }

    /**
     * Polls every 100 ms for up to 60 s. A condition that throws counts as false, and check raises
     * IllegalStateException once the deadline has passed.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!runCatching(condition).getOrDefault(false)) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
    }
}
