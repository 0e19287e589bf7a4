package ai.torrovo.pulsar.skeleton.crawl

/**
 * A loop that takes urls from the url pool and loads them until it is stopped.
 */
interface CrawlLoop {
    /** a short text naming the loop, for logs */
    val display: String
    fun start()
    fun stop()
}

/**
 * The crawl loops of the process, started and stopped together.
 */
class CrawlLoops(val loops: MutableList<CrawlLoop> = mutableListOf()) {
    fun start() = loops.forEach { it.start() }

    fun stop() = loops.forEach { it.stop() }
}
