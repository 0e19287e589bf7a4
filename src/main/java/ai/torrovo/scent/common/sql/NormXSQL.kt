package ai.torrovo.scent.common.sql

/**
 * A scrape X-SQL statement made ready to run: [sql] is the statement with the load arguments written into the url
 * of its scrape function; [url] is that url without arguments and [configuredUrl] the url with them.
 */
data class NormXSQL(
    val sql: String,
    val url: String,
    val configuredUrl: String,
)
