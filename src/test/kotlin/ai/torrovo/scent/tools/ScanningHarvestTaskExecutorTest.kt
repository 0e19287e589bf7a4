/*
 * Stores item pages from ToolTestPages through a session, runs the scanning harvest tool's main by
 * reflection, and checks the exported HTML files and the one harvested table view. The system
 * properties put the tool's temporary and ML directories in a per-test temp dir and limit it to
 * the /dp/ url base. Mongo is started before the session loads anything, and teardown shuts the
 * contexts down before it stops the server and deletes the temp dir.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.context.ScentContexts
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScanningHarvestTaskExecutorTest {
    private val tmp = Files.createTempDirectory("scanning-harvest")
    private val pages = ToolTestPages()

    @AfterTest
    fun teardown() {
        ScentContexts.shutdown()
        pages.close()
        tmp.toFile().deleteRecursively()
    }

    @Test
    fun `harvests the big stored item pages under the url base into a table`() {
        System.setProperty(AppPaths.TMP_DIR_PROPERTY, tmp.resolve("tmp").toString())
        System.setProperty(MLPaths.BASE_DIR_KEY, tmp.resolve("ml").toString())
        System.setProperty("scent.tools.urlBase", "${pages.base}/dp/")
        LoadTestPages.startMongo("scanningHarvestTest")
        val items = (1..6).map { "${pages.base}/dp/B00000000$it" }
        val session = ScentContexts.createSession()
        (items + "${pages.base}/dp/B0SMALL000" + "${pages.base}/cat1.html").forEach { session.load(it) }

        ToolTestPages.runMain("ai.torrovo.scent.tools.ScanningHarvestTaskExecutorKt")

        // the big item pages are exported, then harvested into one table whose rows are the items
        assertEquals(6, AppPaths.DOC_EXPORT_DIR.resolve("127.0.0.1").listDirectoryEntries("*.htm").size)
        val view = MLPaths.harvestResultBaseDir.listDirectoryEntries().map { it.resolve("views/${it.fileName}.html") }
            .single { it.exists() }.let { Files.readString(it) }
        (1..6).forEach { assertTrue(view.contains("SKU-100$it") && view.contains(items[it - 1]), "item $it") }
        assertFalse(view.contains("SKU-1007"))
    }
}
