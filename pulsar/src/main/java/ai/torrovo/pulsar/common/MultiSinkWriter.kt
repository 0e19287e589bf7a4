package ai.torrovo.pulsar.common

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Appends messages, one a line, to many report files: a file name is taken under [baseDir] (the
 * report dir by default), a Path as it is.
 */
open class MultiSinkWriter(val baseDir: Path = AppPaths.REPORT_DIR) {
    fun write(message: String, fileName: String) {
        write(message, baseDir.resolve(fileName))
    }

    @Synchronized
    fun write(message: String, path: Path) {
        path.parent?.let { Files.createDirectories(it) }
        Files.writeString(path, message + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
}
