package ai.torrovo.scent.agents

/**
 * A crawler attaches a scraper.
 *
 * @see [AbstractCrawler]
 */
interface Crawler : Agent {
    val scraper: Scraper

    val seedDirectory: String

    /**
     * AbstractCrawler loads seeds here and submits them in start(), so setup() must run first.
     */
    fun setup()

    fun start()

    fun pause()

    fun stop()
}
