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

    /** the value of the script [expression] evaluated in the page the driver is at, or null */
    suspend fun evaluate(expression: String): Any?

    /** the script [expression] evaluated in the page the driver is at, with its value */
    suspend fun evaluateDetail(expression: String): JsEvaluation

    /** carry out [prompt], an action told in words, in the page the driver is at */
    suspend fun instruct(prompt: String)
}
