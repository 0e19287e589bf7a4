package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.context.ScentContexts
import java.nio.file.Files
import kotlin.io.path.listDirectoryEntries
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AmazonHarvestTest {
    private val tmp = Files.createTempDirectory("amazon-harvest")
    private val pages = ToolTestPages()

    @AfterTest
    fun teardown() {
        ScentContexts.shutdown()
        pages.close()
        tmp.toFile().deleteRecursively()
    }

    @Test
    fun `encodes the short texts of the item pages two category pages link into a CSV`() {
        System.setProperty(AppPaths.TMP_DIR_PROPERTY, tmp.resolve("tmp").toString())
        System.setProperty(MLPaths.BASE_DIR_KEY, tmp.resolve("ml").toString())
        System.setProperty("scent.tools.portalUrls", "${pages.base}/cat1.html,${pages.base}/cat2.html")
        LoadTestPages.startMongo("amazonHarvestTest")

        ToolTestPages.runMain("ai.torrovo.scent.tools.AmazonHarvestKt")

        // each item page is loaded once: the link repeated under another ref is one ASIN url, on this port
        (1..6).forEach { assertEquals(1, pages.hits("/dp/B00000000$it"), "loads of item $it") }
        val csv = AppPaths.getProcTmp("ml/dataset/amazon.com").listDirectoryEntries("dataset-*.csv").single()
        val lines = Files.readAllLines(csv)
        val header = lines.first().split(",")
        val rows = lines.drop(1).map { it.split(",") }
        // a row for each of the seven short texts in the first two screens of the six item pages
        assertEquals(6 * 7, rows.size)
        assertTrue(header.size > 10 && rows.all { it.size == header.size })
        assertTrue(Files.exists(MLPaths.learnUnsupervisedBaseDir.resolve(csv.fileName)))
    }
}
