/*
 * Builds and parses answer file names made from a clustering project id, a prediction number, an
 * optional label and an extension. It can return the name as a Path or File, or give the matching
 * PromptFile. Equality and hashing compare those four values, not the built name.
 */
package ai.torrovo.scent.ml.clustering

import ai.torrovo.scent.common.MLPaths
import java.io.File
import java.nio.file.Path

/**
 * Answer file name samples:
 * - prompt.120240809171727772400.0.boldText.answer.json
 * - prompt.${ClusteringProjectId}.${prediction}.${label}.answer.json
 * - prompt.${ClusteringProjectId}.${prediction}..answer.json
 * - prompt.${ClusteringProjectId}.${prediction}.answer.json
 * */
class AnswerFile(
    val projectId: String,
    val prediction: Int,
    val label: String = "",
    val extension: String = "json",
) {
    /**
     * An empty label leaves a double dot, which is collapsed: ("p1", 0, "") gives
     * "prompt.p1.0.answer.json".
     */
    val fileName = "prompt.${projectId}.${prediction}.${label}.answer.${extension}".replace("..", ".")

    /**
     * Holds only the bare name, so it resolves against the current working directory.
     */
    fun toPath() = Path.of(fileName)

    fun toFile() = File(fileName)

    fun getPromptFile() = PromptFile(projectId, prediction, label)

    override fun toString() = fileName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnswerFile) return false
        return projectId == other.projectId && prediction == other.prediction && label == other.label && extension == other.extension
    }

    override fun hashCode(): Int {
        var result = projectId.hashCode()
        result = 31 * result + prediction.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + extension.hashCode()
        return result
    }

    companion object {
        const val EXAMPLE_STRING = "prompt.p1723201624.0.excellent.answer.json"
        val EXAMPLE = AnswerFile("p1723201624", 0, "excellent")
        val PATTERN = MLPaths.answerFileNamePattern

        fun matches(file: File) = PATTERN.matches(file.name)

        fun matches(fileName: String) = PATTERN.matches(fileName)

        @Throws(IllegalArgumentException::class)
        fun fromFile(file: File) = fromFileName(file.name)

        @Throws(IllegalArgumentException::class)
        fun fromPath(path: Path) = fromFile(path.toFile())

        @Throws(IllegalArgumentException::class)
        fun fromFileName(fileName: String): AnswerFile {
            // find accepts a match anywhere in the name, while matches requires the whole name to
            // fit the pattern.
            val result = PATTERN.find(fileName)
                ?: throw IllegalArgumentException("Invalid file name: $fileName")
            // Relies on the pattern's first four groups being id, prediction, label and extension
            // in that order; a non-numeric prediction makes toInt throw NumberFormatException.
            val (clusteringProjectId, prediction, label, extension) = result.destructured
            return AnswerFile(clusteringProjectId, prediction.toInt(), label, extension)
        }
    }
}
