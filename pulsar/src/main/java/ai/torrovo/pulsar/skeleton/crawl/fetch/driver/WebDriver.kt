package ai.torrovo.pulsar.skeleton.crawl.fetch.driver

/**
 * A browser tab that can go to a page and give back the page source.
 */
interface WebDriver : AutoCloseable {
    /** a number unique in the process */
    val id: Int

    /** the url of the page the driver is at, or "" */
    val currentUrl: String

    /** the HTTP status of the last navigation */
    val statusCode: Int

    /** the content type of the last navigation */
    val contentType: String

    /** go to [url] and wait for the page */
    suspend fun navigateTo(url: String)

    /** the source of the page the driver is at */
    suspend fun pageSource(): String?
}
