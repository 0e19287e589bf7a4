package ai.torrovo.scent.crawl.sql

import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.scent.common.sql.NormXSQL

/**
 * Scrape X-SQL: a statement that selects from a function that loads the page of its first argument, e.g.
 * `select dom_first_text(dom, 'h1') from load_and_select('https://example.com/a -i 1d', 'body')`.
 */
object ScrapeAPIUtils {
    private val SCRAPE_UDF = Regex("""(?is)\bfrom\s+(load_and_\w+|load_out_pages|news_load_and_extract)\s*\(\s*'([^']*)'""")

    /** Whether the statement selects from a page loading function */
    fun isScrapeUDF(sql: String): Boolean = SCRAPE_UDF.containsMatchIn(sql)

    /**
     * Writes [args] into the configured url of the scrape function (the url's own arguments come first, so the
     * given ones win). Throws IllegalArgumentException if the statement is missing or is no scrape X-SQL.
     */
    fun normalizeSQL(sql: String?, vararg args: String): NormXSQL {
        requireNotNull(sql) { "SQL is required" }
        val match = requireNotNull(SCRAPE_UDF.find(sql)) { "Not a scrape SQL, a load function is expected >>>\n$sql\n<<<" }
        val configured = match.groups[2]!!
        val (url, urlArgs) = URLUtils.splitUrlArgs(configured.value.trim())
        require(URLUtils.isStandard(url)) { "Not a valid url <$url> in >>>\n$sql\n<<<" }
        val configuredUrl = listOf(url, urlArgs, *args).filter { !it.isNullOrBlank() }.joinToString(" ")
        val normSQL = sql.replaceRange(configured.range, configuredUrl.replace("'", "''"))
        return NormXSQL(normSQL, url, configuredUrl)
    }
}
