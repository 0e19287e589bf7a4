package ai.torrovo.scent.crawl.serialize.config.v1

/** The database that extracted records are written to. */
data class JdbcConfig(
    var driver: String = "",
    var url: String = "",
    var username: String = "",
    var password: String = "",
)
