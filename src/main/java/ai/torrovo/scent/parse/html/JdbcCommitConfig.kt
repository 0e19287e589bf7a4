/*
 * Holds JDBC connection settings and a target table for committing, with tunable batch size and
 * minimum non-blank field count.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.scent.crawl.serialize.config.v1.JdbcConfig

data class JdbcCommitConfig(
    val jdbcConfig: JdbcConfig,
    val tableName: String = "",
    val name: String = "",
    var syncBatchSize: Int = 60,
    var minNumNonBlankFields: Int = 1
    ) {
    override fun toString(): String {
        return "$jdbcConfig $tableName $name"
    }
}
