package ai.torrovo.pulsar.common

import org.apache.commons.codec.digest.DigestUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The program's directories. Data lives under `app.data.dir` (default `~/.pulsar`), scratch files,
 * reports and exports under `app.tmp.dir` (default `<java.io.tmpdir>/pulsar-<user>`); both are
 * system properties read once, at first use.
 */
object AppPaths {
    const val DATA_DIR_PROPERTY = "app.data.dir"
    const val TMP_DIR_PROPERTY = "app.tmp.dir"

    val DATA_DIR: Path = Paths.get(System.getProperty(DATA_DIR_PROPERTY)
        ?: Paths.get(System.getProperty("user.home"), ".pulsar").toString())

    val TMP_DIR: Path = Paths.get(System.getProperty(TMP_DIR_PROPERTY)
        ?: Paths.get(System.getProperty("java.io.tmpdir"), "pulsar-" + System.getProperty("user.name")).toString())

    /** Files of this process's jobs, kept between runs. */
    val PROC_TMP_DIR: Path = TMP_DIR.resolve("proc")

    val REPORT_DIR: Path = TMP_DIR.resolve("report")

    val DOC_EXPORT_DIR: Path = TMP_DIR.resolve("web/export")

    val TEST_DIR: Path = TMP_DIR.resolve("test")

    init {
        listOf(DATA_DIR, TMP_DIR, PROC_TMP_DIR, REPORT_DIR, DOC_EXPORT_DIR, TEST_DIR).forEach { Files.createDirectories(it) }
    }

    /** A path under the data dir. */
    fun get(first: String, vararg more: String): Path = DATA_DIR.resolve(Paths.get(first, *more))

    fun getTmp(first: String, vararg more: String): Path = TMP_DIR.resolve(Paths.get(first, *more))

    fun getProcTmp(first: String, vararg more: String): Path = PROC_TMP_DIR.resolve(Paths.get(first, *more))

    /** A scratch path under the process dir, for files made on the way to a result; its directory is made. */
    fun getProcTmpTmp(first: String, vararg more: String): Path =
        PROC_TMP_DIR.resolve("tmp").resolve(Paths.get(first, *more)).also { Files.createDirectories(it.parent) }

    /** A stable file id of a URL: the md5 hex of it. */
    fun fileId(url: String): String = DigestUtils.md5Hex(url)

    /**
     * A file name made from a URI: its host and path with every run of unsafe characters turned into
     * '-', cut to 100 characters; a cut name ends with the URI's file id, so names stay distinct.
     */
    fun fromUri(uri: String): String {
        val name = uri.substringAfter("://").replace("[^\\w.-]+".toRegex(), "-").trim('-')
        return if (name.length <= 100) name else name.take(67) + "-" + fileId(uri)
    }
}
