package ai.torrovo.pulsar.skeleton.common.files.ext

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.persist.WebPage
import java.net.URI
import java.nio.file.Path

/**
 * Write the content of [page] to `DOC_EXPORT_DIR/<host>/<ident><name of the url><suffix>.htm`, replacing an older file.
 */
fun AppFiles.export(page: WebPage, ident: String = "", suffix: String = ""): Path {
    val host = runCatching { URI(page.url).host }.getOrNull() ?: "unknown"
    val name = page.url.substringAfter("://").replace(Regex("[^\\w.-]+"), "_").take(150)
    val path = AppPaths.DOC_EXPORT_DIR.resolve(host).resolve("$ident$name$suffix.htm")
    return saveTo(page.contentAsString, path, deleteIfExists = true)
}
