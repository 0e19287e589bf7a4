/*
 * Turns each extract rule of a crawl config into a parse filter and links the filters into trees.
 * A rule gets a JDBC-sink filter when jdbcConfig is set, otherwise an API-sink filter when apiSink
 * is set, and otherwise an EmptyParseFilter. The factories make each instance, and the parser then
 * fills in its name, URL pattern, transpose, size limit and SQL template. Rules with a parentId
 * are attached under their parent, and only top-level filters are returned.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.sql.SQLTemplate
import ai.torrovo.pulsar.skeleton.crawl.parse.EmptyParseFilter
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseFilter
import ai.torrovo.scent.crawl.serialize.config.v1.ApiSink
import ai.torrovo.scent.crawl.serialize.config.v1.CrawlConfig
import ai.torrovo.scent.crawl.serialize.config.v1.ExtractRule
import ai.torrovo.scent.crawl.serialize.config.v1.JdbcConfig
import ai.torrovo.scent.entities.ASSEConfig

import kotlin.text.Regex

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CrawlConfigParser(
    val crawlConfig: CrawlConfig,
    val jdbcConfig: JdbcConfig?,
    val apiSink: ApiSink?,
    val jdbcSinkSqlExtractorFactory: (JdbcCommitConfig) -> AbstractJdbcSinkSQLExtractorParseFilter,
    val apiSinkSqlExtractorFactory: (ASSEConfig) -> ApiSinkSQLExtractorParseFilter,
) {
    private val logger: Logger = LoggerFactory.getLogger(CrawlConfigParser::class.java)

    fun parse(): List<ParseFilter> {
        // Keyed by rule id, so when two rules share an id the later rule wins.
        val extractors = crawlConfig.extractRules.map {
            it.id to createExtractor0(crawlConfig, jdbcConfig, it)
        }.toMap()

        // For example, rule 2 with parentId 1 is appended to rule 1's filter. A parentId with no
        // matching rule gives a null parent, and the child is skipped.
        crawlConfig.extractRules.filter { it.parentId != 0 }
            .map { extractors[it.id] to extractors[it.parentId] }
            .forEach { it.second?.addLast(it.first ?: return@forEach) }

        // Selection reads each filter's own parentId, not the rule's.
        return extractors.values.filter { it.parentId == 0 }
    }

    private fun createExtractor0(config: CrawlConfig, jdbcConfig: JdbcConfig?, rule: ExtractRule): ParseFilter {
        return try {
            // When both sinks are configured, JDBC wins and apiSink is ignored.
            jdbcConfig?.let { createExtractor(config, it, rule) } ?:
            apiSink?.let { createExtractor(config, it, rule) } ?: EmptyParseFilter()
        } catch (e: IllegalArgumentException) {
            logger.warn("Invalid extract rule #{} | {}", rule.id, e.message)
            EmptyParseFilter()
        }
    }

    private fun createExtractor(config: CrawlConfig, apiSink: ApiSink, rule: ExtractRule): ParseFilter {
        val asseConfig = ASSEConfig(apiSink.url, apiSink.authToken, collection = rule.collection,
            syncBatchSize = config.syncConfig.batchSize, minNumNonBlankFields = rule.minNumNonBlankFields)
        val sqlTemplate = createSQLTemplate(config, rule)

        // The config is passed to the factory and is also assigned here, together with the rule's
        // settings.
        return apiSinkSqlExtractorFactory(asseConfig).apply {
            this.asseConfig = asseConfig
            this.name = rule.name
            this.urlFilter = Regex(rule.urlPattern)
            this.transpose = rule.transpose
            this.minContentSize = rule.minContentSize
            this.sqlTemplate = sqlTemplate
        }
    }

    private fun createExtractor(config: CrawlConfig, jdbcConfig: JdbcConfig, rule: ExtractRule): ParseFilter {
        val commitConfig = JdbcCommitConfig(jdbcConfig, tableName = rule.collection,
            name = rule.name, syncBatchSize = config.syncConfig.batchSize,
            minNumNonBlankFields = rule.minNumNonBlankFields)
        val sqlTemplate = createSQLTemplate(config, rule)

        return jdbcSinkSqlExtractorFactory(commitConfig).apply {
            this.commitConfig = commitConfig
            this.name = rule.name
            this.urlFilter = Regex(rule.urlPattern)
            this.transpose = rule.transpose
            this.minContentSize = rule.minContentSize
            this.sqlTemplate = sqlTemplate
        }
    }

    private fun createSQLTemplate(config: CrawlConfig, rule: ExtractRule): SQLTemplate {
        // A name ending in .sql is loaded from under sqlResourcePrefix, so prefix sql and a.sql
        // give sql/a.sql. Any other text is used as the SQL itself.
        val sqlTemplate = rule.sqlTemplate.takeIf { it.endsWith(".sql") }?.let {
            SQLTemplate.load(config.sqlResourcePrefix + "/" + it)
        } ?: SQLTemplate(rule.sqlTemplate)

        // The exception turns this rule into an EmptyParseFilter in createExtractor0.
        if (sqlTemplate.template.isBlank()) {
            throw IllegalArgumentException("Illegal sql template | ${rule.sqlTemplate}")
        }

        return sqlTemplate
    }
}
