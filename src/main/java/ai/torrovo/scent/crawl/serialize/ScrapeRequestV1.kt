/*
 * Holds a scrape request where authToken and sql are fixed, while var fields such as remoteAddr
 * stay settable after construction.
 */
package ai.torrovo.scent.crawl.serialize

data class ScrapeRequestV1(
    val authToken: String,
    val sql: String,
    val callbackUrl: String? = null,
    var remoteAddr: String? = null,
    var priority: String = "HIGHER2",
    var collectionId: Int = 0,
    var asap: Boolean = false,
    var debug: Int = 0,
)
