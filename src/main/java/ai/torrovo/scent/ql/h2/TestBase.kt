package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.common.sql.ResultSetFormatter
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

/**
 * Base of the X-SQL test cases: a connection to the scent SQL context's database, and the pages they load,
 * served from the site named by the setting test.site (this machine by default).
 */
abstract class TestBase {
    val site: String = System.getProperty("test.site", "http://127.0.0.1:18080")
    val productIndexUrl = "$site/product/index.html"
    val productDetailUrl = "$site/product/detail.html"
    val newsIndexUrl = "$site/news/index.html"
    /** portal pages to harvest, by their zero-based index */
    val seeds: Map<Int, String> = listOf(productIndexUrl, newsIndexUrl).withIndex().associate { it.index to it.value }

    val connection: Connection by lazy { ScentSQLContexts.create().randomConnection }
    val statement: Statement by lazy { connection.createStatement() }

    /**
     * Runs the statement and prints its result, if it has one.
     */
    fun execute(sql: String) {
        if (statement.execute(sql)) {
            println(ResultSetFormatter(statement.resultSet).format())
        }
    }

    fun executeQuery(sql: String): ResultSet = statement.executeQuery(sql)
}
