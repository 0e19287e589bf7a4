/*
 * Pairs an auth token with an id in one read-only request value.
 */
package ai.torrovo.scent.crawl.serialize

data class CrawlSeedRequest(
    val authToken: String,
    val id: String
)
