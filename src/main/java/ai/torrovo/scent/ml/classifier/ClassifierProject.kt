/*
 * Locates a classifier project's result files under the prediction dataset base directory by
 * project id and builds result views from them. Paths are recomputed on every access, but view
 * builders are created only once, on the first build call, with one builder for each
 * predictionAndMinimalFeatures directory found at that moment. Companion functions resolve a
 * project from any path inside it, or pick the most recently modified project directory.
 */
package ai.torrovo.scent.ml.classifier

import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.ml.MLProject
import ai.torrovo.scent.view.builder.ml.classifier.ClassifierResultViewsBuilder
import org.apache.commons.io.file.PathUtils
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class ClassifierProject(val id: String) {

    /**
     * Created on first use by buildViews or tryBuildViews and then kept, so prediction directories
     * that appear later are not picked up by this instance.
     */
    private val lazyViewBuilders by lazy {
        predictionAndMinimalFeaturesDirs.map { ClassifierResultViewsBuilder(id, it) }
    }

    val classifierResultBaseDir get() = MLPaths.predictionDatasetBaseDir.resolve(id)
    val modelDir get() = classifierResultBaseDir.resolve("model")
    val viewBuilderInfoFile get() = classifierResultBaseDir.resolve("viewBuilderInfo.txt")
    val predictInfoFile get() = viewBuilderInfoFile.resolveSibling("predictInfo.txt")

    /**
     * All directories named "predictionAndMinimalFeatures" under the classifier result base directory.
     * */
    val predictionAndMinimalFeaturesDirs: List<Path>
        get() = Files.walk(classifierResultBaseDir).use { stream ->
            stream
                .filter { it.isDirectory() && it.fileName.toString() == "predictionAndMinimalFeatures" }
                .toList()
        }

    /**
     * Returns true only when viewBuilderInfo exists and predictInfo was modified after it. If
     * viewBuilderInfo is missing, it returns false without looking at predictInfo.
     */
    fun hasNewerClassifierResult(): Boolean {
        return Files.exists(viewBuilderInfoFile) && PathUtils.isNewer(predictInfoFile, viewBuilderInfoFile)
    }

    /**
     * Builders run in order, each with the given rebuild flag. An IOException from one builder
     * stops the remaining ones.
     */
    @Throws(IOException::class)
    fun buildViews(rebuild: Boolean = false) {
        lazyViewBuilders.forEach { it.build(rebuild) }
    }

    /**
     * Uses the same builders as buildViews, always with rebuild false. How failures are handled is
     * left to each builder's tryBuild.
     */
    fun tryBuildViews() {
        lazyViewBuilders.forEach { it.tryBuild(false) }
    }

    companion object {
        fun fromFile(file: File): ClassifierProject {
            return fromPath(file.toPath())
        }

        fun fromFileOrNull(file: File): ClassifierProject? {
            return this.fromPathOrNull(file.toPath())
        }
        fun fromPath(path: Path): ClassifierProject {
            return fromPathOrNull(path) ?: throw IllegalArgumentException("No classifier project found | $path")
        }

        /**
         * The id comes from MLProject.findProjectId, so any path it recognises yields a project,
         * and an unrecognised path gives null.
         */
        fun fromPathOrNull(path: Path): ClassifierProject? {
            val projectId = MLProject.findProjectId(path) ?: return null
            return ClassifierProject(projectId)
        }

        fun isWithinProjectDir(path: Path): Boolean {
            return fromPathOrNull(path) != null
        }

        fun lastProject(): ClassifierProject {
            return lastProjectOrNull() ?: throw IllegalArgumentException("No classifier project found")
        }

        /**
         * Scans only the direct children of the base directory and keeps directories whose names
         * match projectBaseDirPattern. It takes the one with the latest modification time, or
         * returns null when none match.
         */
        fun lastProjectOrNull(): ClassifierProject? {
            val projectDir = MLPaths.predictionDatasetBaseDir.listDirectoryEntries()
                .filter { it.isDirectory() }
                .filter { matches(it) }
                .maxByOrNull { it.getLastModifiedTime() }
            return projectDir?.let { fromPath(it) }
        }

        fun matches(file: File): Boolean = MLPaths.projectBaseDirPattern.matches(file.name)

        fun matches(path: Path): Boolean = MLPaths.projectBaseDirPattern.matches(path.name)
    }
}
