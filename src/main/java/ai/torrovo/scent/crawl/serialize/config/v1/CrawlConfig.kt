package ai.torrovo.scent.crawl.serialize.config.v1

/**
 * A crawl's extraction setup: its extract rules, how many records a sink takes at once, and where rules' `.sql`
 * templates are found on the classpath.
 */
data class CrawlConfig(
    var extractRules: List<ExtractRule> = listOf(),
    var syncConfig: SyncConfig = SyncConfig(),
    var sqlResourcePrefix: String = "sql",
)
