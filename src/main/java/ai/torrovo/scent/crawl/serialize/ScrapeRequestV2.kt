package ai.torrovo.scent.crawl.serialize

/**
 * A v2 scrape request: one page, loaded with [args], and named X-SQL queries run on it (query name -> X-SQL).
 */
data class ScrapeRequestV2(
    val authToken: String,
    val url: String,
    val args: String? = null,
    val sqls: Map<String, String> = mapOf(),
    val priority: String = "HIGHER2",
    val callbackUrl: String? = null,
) {
    var remoteAddr: String? = null
}
