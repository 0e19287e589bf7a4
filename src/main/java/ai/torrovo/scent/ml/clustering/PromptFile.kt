package ai.torrovo.scent.ml.clustering

import ai.torrovo.scent.common.MLPaths
import java.io.File
import java.nio.file.Path

data class PromptFile(
    val projectId: String,
    val prediction: Int,
    val label: String = "",
    /**
     * `txt` - prompt text
     * */
    val extension: String = "txt",
) {
    /**
     * An empty label leaves "..", collapsed to one dot: PromptFile("p1", 0) gives
     * "prompt.p1.0.txt" rather than "prompt.p1.0..txt".
     */
    val fileName get() = "prompt.$projectId.$prediction.$label.$extension".replace("..", ".")

    val answerFile: AnswerFile
        get() = AnswerFile(projectId, prediction, label)

    fun toPath() = Path.of(fileName)

    fun toFile() = File(fileName)

    override fun toString() = fileName

    companion object {
        const val EXAMPLE_STRING = "prompt.p1723201624.0.remarkable.txt"
        val EXAMPLE = PromptFile("p1723201624", 0, "remarkable")
        val PATTERN = MLPaths.promptFileNamePattern

        fun matches(file: File) = PATTERN.matches(file.name)

        fun matches(fileName: String) = PATTERN.matches(fileName)

        /**
         * @throws IllegalArgumentException if the string is not a valid prompt file name
         * */
        @Throws(IllegalArgumentException::class)
        fun fromFile(file: File): PromptFile {
            return fromFileName(file.name)
        }

        /**
         * @throws IllegalArgumentException if the string is not a valid prompt file name
         * */
        @Throws(IllegalArgumentException::class)
        fun fromFile(path: Path): PromptFile {
            return fromFile(path.toFile())
        }

        /**
         * @throws IllegalArgumentException if the string is not a valid prompt file name
         * */
        @Throws(IllegalArgumentException::class)
        fun fromFileName(fileName: String): PromptFile {
            // find accepts a match anywhere in the name, unlike matches(), which needs the whole
            // name to fit PATTERN.
            val result = PATTERN.find(fileName)
                ?: throw IllegalArgumentException("Invalid file name: $fileName")

            val (projectId, prediction, label, extension) = result.destructured
            // A non-numeric prediction group makes toInt throw NumberFormatException, which is an
            // IllegalArgumentException, so the documented contract holds.
            return PromptFile(projectId, prediction.toInt(), label, extension)
        }
    }
}
