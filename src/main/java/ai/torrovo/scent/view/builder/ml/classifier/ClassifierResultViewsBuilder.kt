/*
 * Builds the classifier project's views from the CSV files in inputBaseDir, and skips the work
 * when the existing views are current. tryBuild asks shouldBuild, which needs the predict-info
 * file. It then rebuilds on request, when the build-info file or the view directory is missing, or
 * when the project reports a newer result. A rebuild first deletes the old info file and the whole
 * view directory, then build writes the info file as a marker and produces HTML, field-list JSON,
 * XLSX and JSON. The CSV list, loader and table are lazy, so they are read once per instance on
 * first use.
 */
package ai.torrovo.scent.view.builder.ml.classifier

import ai.torrovo.pulsar.common.HtmlUtils
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.ml.classifier.ClassifierProject
import ai.torrovo.scent.ml.classifier.ClassifierResultFieldListLoader
import ai.torrovo.scent.view.builder.ml.base.MLResultViewsBuilder
import org.apache.commons.io.FileUtils
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists

class ClassifierResultViewsBuilder(
    projectId: String,
    inputBaseDir: Path,
    outputBaseDir: Path? = null
) : MLResultViewsBuilder(projectId, inputBaseDir, outputBaseDir) {

    private val logger = getLogger(this)

    /**
     * Lists only the top level of inputBaseDir, and because of lazy, CSVs added after the first
     * access are not seen.
     */
    private val csvPaths by lazy { inputBaseDir.listDirectoryEntries("*.csv").toList() }
    private val fieldListLoader by lazy { ClassifierResultFieldListLoader(csvPaths) }
    override val fieldListTable by lazy { fieldListLoader.load() }

    val project = ClassifierProject(projectId)

    /**
     * Has side effects: when it returns true it has already removed the info file and the old view
     * directory.
     */
    fun shouldBuild(viewBaseDir: Path, rebuild: Boolean): Boolean {
        if (!Files.exists(project.predictInfoFile)) {
            return false
        }

        val shouldBuild = rebuild || project.viewBuilderInfoFile.notExists()
                || viewBaseDir.notExists() || project.hasNewerClassifierResult()

        if (shouldBuild) {
            Files.deleteIfExists(project.viewBuilderInfoFile)
            FileUtils.deleteDirectory(viewBaseDir.toFile())
        }

        return shouldBuild
    }

    fun tryBuild(rebuild: Boolean = false): Path {
        // Resolved once so the check and the returned path match; this access throws
        // FileNotFoundException if inputBaseDir is missing and no outputBaseDir was given.
        val viewBaseDir = viewBaseDir

        if (shouldBuild(viewBaseDir, rebuild)) {
            build(rebuild)
        }

        return viewBaseDir
    }

    override fun build(rebuild: Boolean): Path {
        val viewBaseDir = viewBaseDir
        logger.info("Building views for classifier result | {} | {}", projectId, viewBaseDir)

        createBuildInfo()

        try {
        Files.createDirectories(viewBaseDir)

        val importantFields = setOf("Price RMB", "Price USD", "Seller Rating", "Product Name")
        // Adds these names to the table's own collection before any builder runs, so the views
        // below see them.
        importantFields.toCollection(fieldListTable.importantFields)

        buildHTMLViews("classifier")

        buildFieldListJSONView(viewBaseDir.resolve("$projectId.fields.json"))
        buildXLSXViews()

        val xlsxPath = viewBaseDir.resolve("$projectId.xlsx")
        // JSON is made only from the workbook the XLSX step produced; for projectId p1 it reads
        // p1.xlsx and writes p1.json beside it.
        if (xlsxPath.exists()) {
            val jsonPath = xlsxPath.resolveSibling("$projectId.json")
            buildJSONView(xlsxPath, jsonPath)
        }
        } catch (e: Exception) {
            // Without the info file a later call builds the views again.
            Files.deleteIfExists(project.viewBuilderInfoFile)
            throw e
        }

        // Runs only after every view above was written without an exception.
        HtmlUtils.createIndexFile(viewBaseDir)

        return viewBaseDir
    }

    /**
     * Overwrites the info file with the current time; shouldBuild treats its presence as proof
     * that a build ran.
     */
    private fun createBuildInfo() {
        val now = OffsetDateTime.now()

        val info = """
            Build time: $now
            
        """.trimIndent()

        Files.writeString(project.viewBuilderInfoFile, info)
    }
}
