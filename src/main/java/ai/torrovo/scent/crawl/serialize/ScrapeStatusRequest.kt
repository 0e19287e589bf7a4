/*
 * Status query holding an auth token, a task id and a debug level that defaults to 0.
 */
package ai.torrovo.scent.crawl.serialize

data class ScrapeStatusRequest(override val authToken: String, override val id: String, override val debug: Int = 0): StatusRequest
