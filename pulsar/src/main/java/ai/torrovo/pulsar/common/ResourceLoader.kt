package ai.torrovo.pulsar.common

import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Reads resources from the class path, or else from the file system. A missing resource reads as
 * empty text or no lines.
 */
object ResourceLoader {
    fun getResource(resource: String): URL? {
        val name = resource.removePrefix("/")
        return Thread.currentThread().contextClassLoader?.getResource(name)
            ?: ResourceLoader::class.java.classLoader.getResource(name)
            ?: Paths.get(resource).takeIf { Files.isRegularFile(it) }?.toUri()?.toURL()
    }

    fun getResourceAsStream(resource: String): InputStream? = getResource(resource)?.openStream()

    fun readString(resource: String): String {
        return getResourceAsStream(resource)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    }

    fun readAllLines(resource: String): List<String> {
        return getResourceAsStream(resource)?.bufferedReader()?.use { it.readLines() } ?: listOf()
    }
}
