package ai.torrovo.pulsar.common

import java.nio.file.Files
import java.time.Duration
import java.time.Instant

/**
 * Commands given to a running program by touching a file: `touch <tmp dir>/command/<name>`.
 */
object FileCommand {
    val COMMAND_DIR = AppPaths.getTmp("command")

    /** Whether the command file [name] was touched within the last [seconds] seconds. */
    fun check(name: String, seconds: Int): Boolean {
        val path = COMMAND_DIR.resolve(name)
        if (!Files.exists(path)) {
            return false
        }
        val modified = Files.getLastModifiedTime(path).toInstant()
        return Duration.between(modified, Instant.now()) <= Duration.ofSeconds(seconds.toLong())
    }
}
