/*
 * Gathers HyperPath entries from every archive file found anywhere under the report directory, and
 * rotates those files out of the way. The two load methods read and parse the files, while archive
 * renames them so the next run starts with fresh ones.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.AppPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.stream.Collectors

object NodePaths {
    const val ARCHIVE_FILE = "hyper-paths.txt"

    fun load(target: MutableCollection<HyperPath>) {
        // Path.endsWith compares whole name elements, so only files named exactly hyper-paths.txt
        // are read, never rotated copies; lines that parse maps to null are dropped.
        Files.walk(AppPaths.REPORT_DIR).use { paths -> paths.filter { it.endsWith(ARCHIVE_FILE) }.forEach {
            Files.readAllLines(it).mapNotNullTo(target) { HyperPath.parse(it) }
        } }
    }

    fun load(): Set<HyperPath> {
        val paths = mutableSetOf<HyperPath>()
        load(paths)
        return paths
    }

    /**
     * Renames every archive file to a name suffixed with the number of archive files already in its directory.
     */
    fun archive() {
        val archiveDirs = Files.walk(AppPaths.REPORT_DIR).use { paths -> paths.filter { it.endsWith(ARCHIVE_FILE) }
                .map { it.parent }.collect(Collectors.toSet()) }
        archiveDirs.forEach { dir ->
            val archiveCount = Files.list(dir).use { files -> files.filter { it.toString().contains(ARCHIVE_FILE) }.count() }
            Files.list(dir).use { files -> files.filter { it.endsWith(ARCHIVE_FILE) }.forEach {
                Files.move(it, it.resolveSibling("$ARCHIVE_FILE.$archiveCount"), StandardCopyOption.REPLACE_EXISTING)
            } }
        }
    }
}
