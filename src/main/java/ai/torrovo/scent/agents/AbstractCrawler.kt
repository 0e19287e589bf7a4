/*
 * setup loads seed URLs from a file under seedDirectory into a set, and start then hands each one,
 * followed by args, to the attached scraper. setup must run first, because start only iterates the
 * seeds already loaded.
 */
package ai.torrovo.scent.agents

import ai.torrovo.pulsar.common.LinkExtractors
import ai.torrovo.pulsar.common.getLogger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths

abstract class AbstractCrawler: Crawler {
    private val logger = getLogger(AbstractCrawler::class)

    protected val _seedUrls = mutableSetOf<String>()
    val seedUrls: Set<String> get() = _seedUrls

    var args: String = ""
        private set

    @Throws(IOException::class)
    override fun setup() {
        // Throws IOException before any seed is read when the path is missing; duplicate URLs
        // collapse in the set.
        val seedDir = Paths.get(seedDirectory)
        if (!Files.exists(seedDir)) {
            throw IOException("Seed directory not exists: $seedDir")
        }

        logger.info("Loading seed URLs from: $seedDir")
        val configPath = seedDir.resolveSibling("config.yaml")
        _seedUrls.addAll(LinkExtractors.fromFile(seedDir))
    }

    override fun start() {
        seedUrls.forEach { scraper.submit("$it $args") }
    }

    override fun pause() {

    }

    override fun stop() {

    }
}
