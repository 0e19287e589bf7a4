/*
 * Models one clustering run, named by its result directory, and derives every input and output
 * location from that id. Most paths are getters that are recomputed from MLPaths on each access,
 * while the view builder is created once on first use. The intended order is to build views from
 * the prediction directory, build and copy prompts for the LLM, and then merge the answer files
 * into the revised workbook to produce the explained workbook. The should-methods decide whether a
 * step is due by checking only which files exist.
 */
package ai.torrovo.scent.ml.clustering

import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.llm.DatasetAnalysisAssigner
import ai.torrovo.scent.llm.DatasetAndAnalysis
import ai.torrovo.scent.ml.MLResultTable
import ai.torrovo.scent.view.builder.ml.clustering.ClusteringResultViewsBuilder
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.notExists
import org.apache.commons.io.FileUtils

/**
 * The id is used verbatim as a directory name and a file-name prefix, so it must be a valid path
 * segment.
 */
open class ClusteringProject(val id: String) {
    class DataExpertSuggestions(val project: ClusteringProject, val cluster: Cluster, val suggestions: List<String>)

    class Cluster(val id: Int)

    class ClusteringResult(val project: ClusteringProject, val clusters: List<Cluster>)

    companion object {
        /**
         * Drops the extension, so a file named p1.zip gives id p1, while fromPath keeps the whole
         * name.
         */
        fun fromFile(file: File) = ClusteringProject(file.nameWithoutExtension)
        fun fromPath(path: Path) = ClusteringProject(path.fileName.toString())
        fun lastProject() = lastProjectOrNull() ?: throw RuntimeException("No clustering project found.")
        /**
         * Picks the matching subdirectory with the newest modification time and returns null when
         * none match; listing throws if the base directory itself is missing.
         */
        fun lastProjectOrNull(): ClusteringProject? {
            return MLPaths.unsupervisedTaskResultBaseDir.listDirectoryEntries()
                .filter { it.isDirectory() && matches(it) }.maxByOrNull { it.getLastModifiedTime() }
                ?.let { fromPath(it) }
        }

        fun matches(file: File) = MLPaths.projectBaseDirPattern.matches(file.name)
        fun matches(path: Path) = MLPaths.projectBaseDirPattern.matches(path.name)
    }

    /**
     * Created on the first builder call with the directory paths resolved at that moment, then
     * reused for every later call.
     */
    private val lazyViewBuilder by lazy {
        ClusteringResultViewsBuilder(id, predictionAndMinimalFeaturesDir, viewBaseDir)
    }

    /**
     * Unlike the getters below, this is computed once at construction; for id p1 it ends in
     * p1.explained.xlsx.
     */
    val explainedXlsxViewPath = viewBaseDir.resolve("$id.explained.xlsx")

    val clusteringResultBaseDir get() = MLPaths.unsupervisedTaskResultBaseDir.resolve(id)
    val baseDir get() = clusteringResultBaseDir
    val clusteringInfoFile get() = baseDir.resolve("clusteringInfo.txt")
    val viewBuilderInfoFile get() = baseDir.resolve("viewBuilderInfo.txt")
    val predictionAndMinimalFeaturesDir get() = baseDir.resolve("predictionAndMinimalFeatures")
    val viewBaseDir get() = baseDir.resolve("predictionAndMinimalFeatures.views")
    val htmlViewPath get() = viewBaseDir.resolve("$id.html")
    val xlsxViewPath get() = viewBaseDir.resolve("$id.xlsx")
    val revisedXlsxViewPath get() = viewBaseDir.resolve("$id.revised.xlsx")
    val promptViewBaseDir get() = viewBaseDir.resolve("prompts")
    val promptTemplateFile get() = baseDir.resolve("llm.prompt.template.txt")
    val promptAdditionalGuideFile get() = baseDir.resolve("llm.prompt.additional.guide.txt")
    val promptRevisedViewBaseDir get() = viewBaseDir.resolve("prompts.revised")

    val promptTaskResultBaseDir get() = MLPaths.promptTaskResultBaseDir.resolve(id)
    /**
     * resolveSibling places this file next to the prompts folder, so it lands inside viewBaseDir
     * and not inside prompts.
     */
    val promptInfoFile get() = promptViewBaseDir.resolveSibling("promptInfo.txt")
    val builderInfoFile get() = clusteringResultBaseDir.resolve("builderInfo.txt")

    /**
     * The file name comes from PromptFile built from id, prediction and label, and label defaults
     * to empty.
     */
    fun getPromptFile(prediction: Int, label: String = ""): Path {
        return promptTaskResultBaseDir.resolve(PromptFile(id, prediction, label).fileName)
    }

    fun getAnswerFile(prediction: Int, label: String = ""): Path {
        return promptTaskResultBaseDir.resolve(AnswerFile(id, prediction, label).fileName)
    }

    /**
     * Delete the view base directory.
     * */
    fun deleteViewBaseDir() {
        // Skipped when the path is absent or is a plain file, so a second call does nothing.
        viewBaseDir.takeIf { it.isDirectory() }?.let { FileUtils.deleteDirectory(it.toFile()) }
    }

    /**
     * Returns whether the views need to be built.
     * */
    fun shouldBuildViews(rebuild: Boolean = false): Boolean {
        // A rebuild request wins even when the project has no clusteringInfo file.
        if (rebuild) return true

        // The project does not exist.
        if (!clusteringInfoFile.exists()) return false

        // The views are built and no need to rebuild.
        if (viewBaseDir.exists()) return false

        // Reached only when clusteringInfo exists and no view directory does, for example right
        // after clustering has finished.
        return true
    }

    fun buildViews(rebuild: Boolean = false): Path {
        return lazyViewBuilder.build(rebuild)
    }

    fun buildXLSXViews() {
        lazyViewBuilder.buildXLSXViews()
    }

    fun buildXLSXView() {
        lazyViewBuilder.buildXLSXView(MLResultTable.Filter.QUALIFIED, xlsxViewPath)
    }

    fun buildPromptViews() {
        lazyViewBuilder.buildPromptView(promptViewBaseDir)
    }

    /**
     * Unlike deleteViewBaseDir, this does not check first whether the prompts folder exists.
     */
    fun deletePromptViews() {
        return FileUtils.deleteDirectory(promptViewBaseDir.toFile())
    }

    fun buildRevisedEachColumnPromptView() {
        lazyViewBuilder.buildRevisedEachColumnPromptView(id, promptRevisedViewBaseDir)
    }

    /**
     * Returns whether the expert analysis can be assigned.
     * */
    fun shouldAssignExpertAnalysis(): Boolean {
        // Each check below guards an input that assignExpertAnalysis reads or the output it would
        // create, and the first failing check returns false.
        if (promptTaskResultBaseDir.notExists()) {
            return false
        }

        // No answer file exists
        if (promptTaskResultBaseDir.listDirectoryEntries("*answer*").isEmpty()) {
            return false
        }

        // The revised workbook is the dataset passed to the assigner, and the prompt info must
        // exist alongside it.
        if (!promptInfoFile.exists() || !revisedXlsxViewPath.exists()) {
            return false
        }

        // The expert analysis is assigned
        if (explainedXlsxViewPath.exists()) {
            return false
        }

        return true
    }

    /**
     * Try to assign expert analysis.
     * If the expert analysis can't be or is already assigned, return null.
     *
     * @param write The result dataset and analysis will be written into the file system.
     * */
    fun tryAssignExpertAnalysis(write: Boolean = true): DatasetAndAnalysis? {
        if (shouldAssignExpertAnalysis()) {
            return assignExpertAnalysis(write)
        }

        return null
    }

    /**
     * Assign expert analysis to the revised dataset.
     *
     * @param write The result dataset and analysis will be written into the file system.
     * */
    fun assignExpertAnalysis(write: Boolean = true): DatasetAndAnalysis {
        val applier = DatasetAnalysisAssigner()

        try {
            val datasetAndAnalysis = applier.loadAndAssignExpertAnalysis(revisedXlsxViewPath, promptTaskResultBaseDir)

            // When no analysis is found, nothing is written, so any existing explained workbook is
            // left untouched.
            if (datasetAndAnalysis.analysis.isEmpty()) {
                return datasetAndAnalysis
            }

            if (write) {
                val xlsxOutputFile = explainedXlsxViewPath
                // For p1 this gives p1.explained.tmp.xlsx in the same directory as the target.
                val tempXLSXOutputFileName = xlsxOutputFile.resolveSibling(xlsxOutputFile.nameWithoutExtension + ".tmp.xlsx")

                // Writing to the temporary file first means a failed write never leaves a
                // truncated explained workbook, and the move then replaces any earlier one.
                FileOutputStream(tempXLSXOutputFileName.toFile()).use { datasetAndAnalysis.dataset.write(it) }

                Files.move(tempXLSXOutputFileName, xlsxOutputFile, StandardCopyOption.REPLACE_EXISTING)
            }

            return datasetAndAnalysis
        } catch (e: FileNotFoundException) {
            throw ClusteringProjectException("The dataset file or the answer file does not exist.", e)
        } catch (e: IllegalArgumentException) {
            throw ClusteringProjectException("The dataset file is not in XLSX format, or the answer file is not in JSON format.", e)
        }
    }

    fun copyPromptToAskLLM() {
        // Copies only files matching prompt.*.txt, and listing throws if the prompts directory has
        // not been built.
        promptViewBaseDir.listDirectoryEntries("prompt.*.txt").forEach { MLPaths.copyToPrompt(it) }
    }

    override fun toString(): String {
        return id
    }
}
