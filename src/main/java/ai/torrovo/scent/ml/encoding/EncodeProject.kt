package ai.torrovo.scent.ml.encoding

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.ml.MLProject
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/**
 * A project that encodes exported HTML pages into a dataset: `<encodeBaseDir>/<id>/` holds the pages (`html/`), the
 * dataset (`dataset-<id>.csv`) and the info files. The paths do not depend on the type, so a training and a
 * predicting project with the same id share them. The folders are created on construction.
 * */
class EncodeProject(
    val id: String,
    val type: Type
) {
    enum class Type { TRAINING, PREDICT }

    val resultBaseDir: Path get() = MLPaths.encodeBaseDir.resolve(id)
    val htmlBaseDir: Path get() = resultBaseDir.resolve("html")
    val datasetPath: Path get() = resultBaseDir.resolve("dataset-$id.csv")
    val encodeInfoFile: Path get() = resultBaseDir.resolve("encodeInfo.txt")
    val exportInfoFile: Path get() = resultBaseDir.resolve("exportInfo.txt")

    val htmlFileCount: Int
        get() = if (Files.isDirectory(htmlBaseDir)) {
            htmlBaseDir.listDirectoryEntries().count { it.isRegularFile() && it.extension in HTML_EXTENSIONS }
        } else 0

    val hasHTMLFile: Boolean get() = htmlFileCount > 0

    init {
        createDirectories()
    }

    fun createDirectories() {
        Files.createDirectories(htmlBaseDir)
    }

    /**
     * The file the page is exported to, named after its URL.
     * */
    fun exportPath(page: WebPage): Path = htmlBaseDir.resolve(AppPaths.fromUri(page.url) + ".htm")

    fun createEncodeInfoFile(params: Map<String, String>) {
        Files.writeString(encodeInfoFile, buildInfo(params))
    }

    fun createExportInfoFile(params: Map<String, String>) {
        Files.writeString(exportInfoFile, buildInfo(params))
    }

    private fun buildInfo(params: Map<String, String>): String {
        val lines = params.map { it.key + ": " + it.value } +
                listOf("projectId: $id", "type: $type", "buildTime: ${OffsetDateTime.now()}")
        return lines.joinToString("\n")
    }

    companion object {
        private val HTML_EXTENSIONS = setOf("htm", "html")

        fun newProject(type: Type) = EncodeProject(MLProject.newProjectId(), type)
    }
}
