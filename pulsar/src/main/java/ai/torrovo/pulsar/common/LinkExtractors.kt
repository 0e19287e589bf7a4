package ai.torrovo.pulsar.common

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readLines

object LinkExtractors {
    /**
     * The links listed in a file, one a line, or in every file of a directory: lines that start with
     * http, trimmed; blank lines and '#' comments are skipped.
     */
    fun fromFile(path: Path): Collection<String> {
        val files = if (path.isDirectory()) Files.list(path).use { s -> s.filter { it.isRegularFile() }.sorted().toList() } else listOf(path)
        return files.flatMap { it.readLines() }
            .map { it.trim() }
            .filter { it.startsWith("http") }
            .toCollection(LinkedHashSet())
    }
}
