package ai.torrovo.pulsar.common

import java.nio.file.Files
import java.nio.file.Path

object AppFiles {
    /**
     * Writes [content]'s text to [path], making the parent directories; an existing file is
     * overwritten, or first deleted if [deleteIfExists]. Returns the path.
     */
    fun saveTo(content: Any, path: Path, deleteIfExists: Boolean = false): Path {
        return saveTo(content.toString().toByteArray(), path, deleteIfExists)
    }

    fun saveTo(content: ByteArray, path: Path, deleteIfExists: Boolean = false): Path {
        path.parent?.let { Files.createDirectories(it) }
        if (deleteIfExists) {
            Files.deleteIfExists(path)
        }
        return Files.write(path, content)
    }
}
