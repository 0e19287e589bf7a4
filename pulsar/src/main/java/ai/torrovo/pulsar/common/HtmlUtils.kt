package ai.torrovo.pulsar.common

import org.apache.commons.text.StringEscapeUtils
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

object HtmlUtils {
    const val INDEX_FILE = "index.html"

    /**
     * Writes `index.html` into [dir]: a list of links to the dir's entries (sub-directories link to
     * their own index), sorted by name. Returns the index file.
     */
    fun createIndexFile(dir: Path): Path {
        val entries = Files.list(dir).use { s -> s.filter { it.name != INDEX_FILE }.sorted().toList() }
        val items = entries.joinToString("\n") {
            val name = StringEscapeUtils.escapeHtml4(it.name)
            val href = if (it.isDirectory()) "$name/$INDEX_FILE" else name
            "<li><a href=\"$href\">$name</a></li>"
        }
        val title = StringEscapeUtils.escapeHtml4(dir.name)
        val html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>$title</title></head>\n" +
            "<body><h1>$title</h1>\n<ul>\n$items\n</ul></body></html>\n"
        return AppFiles.saveTo(html, dir.resolve(INDEX_FILE), true)
    }
}
