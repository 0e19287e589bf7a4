/*
 * Loads clustering result CSV files from the input directory into one result table and writes
 * HTML, JSON, column-description, XLSX and prompt-text views from it. build() first checks with
 * shouldBuild whether work is needed, writes a build-info marker, then runs the view steps in a
 * fixed order and ends with an index file. Each prompt starts with a system prompt and an optional
 * guide, each taken from a readable project file or else from a bundled resource. These are
 * followed by JSON metadata and at most 30 sample rows per column. The revised variant reads its
 * columns from a revised XLSX file and runs only while its output directory does not yet exist.
 */
package ai.torrovo.scent.view.builder.ml.clustering

import ai.torrovo.pulsar.common.HtmlUtils
import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper
import ai.torrovo.pulsar.common.serialize.json.pulsarObjectMapper
import ai.torrovo.pulsar.common.runCatchingWarnUnexpected
import ai.torrovo.scent.ml.ContextualColumnsBuilder
import ai.torrovo.scent.ml.ML
import ai.torrovo.scent.ml.MLResultTable
import ai.torrovo.scent.ml.clustering.ClusteringProject
import ai.torrovo.scent.ml.clustering.PromptFile
import ai.torrovo.scent.ml.clustering.io.ClusteringResultFieldListLoader
import ai.torrovo.scent.view.builder.ml.MLResultHTMLBuilder
import ai.torrovo.scent.view.builder.ml.base.MLResultViewsBuilder
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.OffsetDateTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText

/**
 * Builds HTML, JSON, XLSX and prompt views for a clustering result.
 * */
class ClusteringResultViewsBuilder(
    projectId: String,
    inputBaseDir: Path,
    outputBaseDir: Path? = null,
    columnsPerURL: Int = 20
) : MLResultViewsBuilder(projectId, inputBaseDir, outputBaseDir, columnsPerURL) {

    private val logger: Logger = getLogger(this)

    private val project = ClusteringProject(projectId)

    /**
     * Read once, on the first prompt write, and then reused for every column.
     */
    private val dataExpertPrompt by lazy {
        val path = project.promptTemplateFile.takeIf { Files.isReadable(it) }
        path?.readText() ?: ResourceLoader.readString(PROMPT_SYSTEM_MESSAGE_FILE)
    }

    private val additionalGuide by lazy {
        val path = project.promptAdditionalGuideFile.takeIf { Files.isReadable(it) }
        path?.readText() ?: ResourceLoader.readString(ADDITIONAL_GUIDE_FILE)
    }

    /**
     * Parsed on first access and shared by every view method, so the CSV files are read at most
     * once per builder instance.
     */
    override val fieldListTable by lazy { loadFieldListTable(inputBaseDir) }

    /**
     * Passed to createContextualColumns. writePromptForColumn still caps the rows it writes at
     * PROMPT_MAX_SAMPLES, so raising this above 30 writes no extra rows.
     */
    var promptMaxSamples = PROMPT_MAX_SAMPLES

    /**
     * Only inputBaseDir must exist, and createDirectories succeeds if the target is already there.
     * The subdirectory name is fixed and does not depend on viewBaseDir.
     */
    @Throws(FileNotFoundException::class)
    fun createOutputBaseDir(): Path {
        if (!Files.exists(inputBaseDir)) {
            throw FileNotFoundException("Input base directory does not exist")
        }

        val outputBaseDir = inputBaseDir.resolve("predictionAndOriginalFeatures.views")
        Files.createDirectories(outputBaseDir)
        return outputBaseDir
    }

    override fun build(rebuild: Boolean): Path {
        // This returns without building when the clustering info file is missing, in which case
        // the returned directory may not exist.
        if (!shouldBuild(inputBaseDir, viewBaseDir, rebuild)) {
            return viewBaseDir
        }

        // The info file is written before any view. It is removed again if a step below throws, so
        // a later call with rebuild=false builds the views again.
        createBuildInfo()
        // shouldBuild has just deleted this directory, so it is created again here.
        Files.createDirectories(viewBaseDir)

        // All views share one try block, so the first failure skips the views after it. The error
        // is logged.
        try {
            buildHTMLViews()

            val jsonFileName = "$projectId.json"
            // The file names come from projectId: for "p1" these are p1.json, p1.columns.json and
            // p1.txt.
            buildJSONView(viewBaseDir.resolve(jsonFileName))

            val columnsJsonFileName = "$projectId.columns.json"
            buildColumnDescriptions(viewBaseDir.resolve(columnsJsonFileName))
            buildXLSXViews()

            val promptFileName = "$projectId.txt"
            buildPromptView(viewBaseDir.resolve(promptFileName))

            // Per-column prompt files go under the project's prompt directory, not under
            // viewBaseDir.
            buildEachColumnPromptView(projectId, project.promptViewBaseDir)
        } catch (e: Exception) {
            logger.error("Failed to build views for $projectId", e)
            Files.deleteIfExists(project.viewBuilderInfoFile)
        }

        // Runs after a failure too, so the index lists whichever views were written before it.
        HtmlUtils.createIndexFile(viewBaseDir)

        return viewBaseDir
    }

    private fun shouldBuild(inputBaseDir: Path, viewBaseDir: Path, rebuild: Boolean): Boolean {
        if (!Files.exists(project.clusteringInfoFile)) {
            return false
        }

        // With rebuild=false and both the marker and the view directory present, this is false and
        // nothing is deleted. If either one is missing, both are wiped, so old and new output are
        // never mixed.
        val shouldBuild = rebuild || Files.notExists(project.viewBuilderInfoFile) || Files.notExists(viewBaseDir)
        if (shouldBuild) {
            Files.deleteIfExists(project.viewBuilderInfoFile)
            FileUtils.deleteDirectory(viewBaseDir.toFile())
        }

        return shouldBuild
    }

    private fun createBuildInfo() {
        val now = OffsetDateTime.now()
        // trimIndent drops the first and last blank lines, leaving "Build time: <timestamp>" and a
        // newline. shouldBuild only checks that the file exists.
        val info = """
            Build time: $now
            
        """.trimIndent()

        Files.writeString(project.viewBuilderInfoFile, info)
    }

    fun buildHTMLViews() {
        val builder = MLResultHTMLBuilder("clustering", projectId, fieldListTable, viewBaseDir, columnsPerURL)
        builder.buildAll()
    }

    fun buildJSONView(outputFile: Path) {
        val columns = fieldListTable.filterColumnList(filterStrategy)
        val json = prettyPulsarObjectMapper().writeValueAsString(columns)
        Files.writeString(outputFile, json, StandardOpenOption.CREATE)
    }

    fun buildPromptView(outputFile: Path) {
        val printer: BufferedWriter = Files.newBufferedWriter(outputFile)

        printer.use {
            // This uses QUALIFIED rather than filterStrategy, so this combined file can hold a
            // different set of columns than the JSON and per-column views.
            var filter = MLResultTable.Filter.QUALIFIED
            val columns = fieldListTable.filterColumnSequence(filter).toList()
            val contextualColumns = MLResultTable.createContextualColumns(columns, promptMaxSamples)

            // Complete prompts are written one after another into one file, each followed by an
            // empty line.
            contextualColumns.forEachIndexed { i, column ->
                writePromptForColumn(printer, i, column)
                printer.newLine()
            }
        }
    }

    fun buildEachColumnPromptView(projectId: String, baseDir: Path) {
        // Only a warning: the files are still written, with the remaining sections.
        if (dataExpertPrompt.isEmpty()) logger.warn("No data expert prompt found")

        val columns = fieldListTable.filterColumnSequence(filterStrategy).toList()
        val contextualColumns = MLResultTable.createContextualColumns(columns, promptMaxSamples)

        contextualColumns.forEachIndexed { j, column ->
            buildColumnPromptView(j, column, baseDir)
        }
    }

    fun buildRevisedEachColumnPromptView(projectId: String, baseDir: Path) {
        val xlsxFile = project.revisedXlsxViewPath
        if (!Files.exists(xlsxFile)) {
            logger.warn("Revised XLSX file not found: {}", xlsxFile)
            return
        }

        // An existing directory stops the whole run, so the revised prompts are produced once;
        // removing the directory allows them to be built again.
        if (Files.exists(baseDir)) {
            logger.warn("Revised prompt directory already exists: {}", baseDir)
            return
        }

        val columns = fieldListTable.filterColumnList(filterStrategy, promptMaxSamples)
        val builder = ContextualColumnsBuilder(columns, xlsxFile = xlsxFile)
        // Each column runs in its own runCatchingWarnUnexpected block, apart from the others.
        builder.build().forEachIndexed { j, column ->
            runCatchingWarnUnexpected { buildColumnPromptView(j, column, baseDir) }
        }
    }

    private fun buildColumnPromptView(j: Int, column: ML.ContextualColumnDescription, baseDir: Path) {
        // Price-like columns pass the label "remarkable" to PromptFile, which derives the file
        // name from it.
        val label = if (column.isPriceLike) "remarkable" else ""
        val promptFile = PromptFile(projectId, column.prediction, label)
        val fileName = promptFile.fileName

        val path = baseDir.resolve(fileName)
        Files.createDirectories(path.parent)
        // Deleting first means the CREATE-only writer starts with an empty file, so no bytes of an
        // older, longer prompt remain.
        Files.deleteIfExists(path)

        Files.newBufferedWriter(path, StandardOpenOption.CREATE).use { printer ->
            runCatchingWarnUnexpected { writePromptForColumn(printer, j, column) }
        }
    }

    private fun writePromptForColumn(printer: BufferedWriter, j: Int, column: ML.ContextualColumnDescription) {
        val metadata = mapOf(
            "screen" to column.screen,
            "left" to column.left,
            "top" to column.top,
            "width" to column.width,
            "height" to column.height,
            "projectID" to projectId,
            "prediction" to column.prediction,
        )
        // Serialized as compact single-line JSON between the METADATA markers.
        val metadataString = pulsarObjectMapper().writeValueAsString(metadata)

        printer.write(dataExpertPrompt)

        if (additionalGuide.isNotBlank()) {
            printer.write("\n\n")
            printer.write("""ADDITIONAL GUIDE BEGIN""" + "\n")
            printer.write(additionalGuide)
            printer.write("\nADDITIONAL GUIDE END\n")
        }

        printer.write("\n\n")
        printer.write("""METADATA BEGIN""" + "\n")
        printer.write(metadataString)
        printer.write("\nMETADATA END\n")

        printer.write("\nDATA BEGIN\n")

        // For example, 45 cells write rows 0 to 29, and 12 cells write rows 0 to 11. cellContexts
        // needs at least as many entries as the rows written.
        val count = column.cells.size.coerceAtMost(PROMPT_MAX_SAMPLES)
        val space = " "
        for (k in 0 until count) {
            // Runs of whitespace collapse to one space so that each sample stays on a single
            // tab-separated line. A null cell or context is printed as "null".
            val text = column.cells[k]?.replace(Regex("\\s+"), space)?.trim()
            val context = column.cellContexts[k]?.replace(Regex("\\s+"), space)?.trim()
            printer.write("$k\t$text\t$context\n")
        }

        printer.write("\nDATA END\n")
    }

    fun buildColumnDescriptions(outputFile: Path) {
        val columns = fieldListTable.filterColumnList(filterStrategy).map { it.toColumnDescription() }

        val descriptions = prettyPulsarObjectMapper().writeValueAsString(columns)
        // Deleting before a CREATE-only write keeps leftover bytes of a longer older file out of
        // the new content.
        Files.deleteIfExists(outputFile)
        Files.writeString(outputFile, descriptions, StandardOpenOption.CREATE)
    }

    private fun loadFieldListTable(inputBaseDir: Path): MLResultTable {
        // The glob matches only .csv files directly inside inputBaseDir, not in subdirectories.
        val csvPaths = inputBaseDir.listDirectoryEntries("*.csv").toList()
        val loader = ClusteringResultFieldListLoader(csvPaths)
        return loader.load()
    }

    companion object {
        const val PROMPT_MAX_SAMPLES = 30

        const val META_DATA_PLACEHOLDER = ("{\"screen\":0,\"left\":0,\"top\":0,\"width\":0,\"height\":0,"
                + "\"projectID\":\"p0\",\"prediction\":0}")

        const val PROMPT_SYSTEM_MESSAGE_FILE = "prompts/data-expert/system.message.md"
        const val ADDITIONAL_GUIDE_FILE = "prompts/data-expert/additional.guide.txt"
    }
}

/**
 * Rebuilds the views of the project returned by ClusteringProject.lastProject(), discarding any
 * earlier output.
 */
fun main() {
    val project = ClusteringProject.lastProject()
    project.buildViews(true)
    println("Views built: ${project.viewBaseDir}")
}
