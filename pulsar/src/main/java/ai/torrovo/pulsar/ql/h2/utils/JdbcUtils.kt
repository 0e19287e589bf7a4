package ai.torrovo.pulsar.ql.h2.utils

import org.slf4j.LoggerFactory
import java.sql.Connection
import java.sql.ResultSet

/**
 * Inserts the rows of result sets into a table whose columns are named like the result set's columns.
 */
object JdbcUtils {
    private val logger = LoggerFactory.getLogger(JdbcUtils::class.java)

    /**
     * Inserts the rows of all [resultSets] in one batch per result set. With [dryRun], the statements are
     * only logged. Returns the number of rows inserted.
     */
    @JvmStatic
    fun executeBatchInsert(resultSets: Iterable<ResultSet>, connection: Connection, tableName: String, dryRun: Boolean): Int {
        return resultSets.sumOf { insert(it, connection, tableName, dryRun, batch = true) }
    }

    @JvmStatic
    fun executeInsert(rs: ResultSet, connection: Connection, tableName: String, dryRun: Boolean): Int {
        return insert(rs, connection, tableName, dryRun, batch = false)
    }

    private fun insert(rs: ResultSet, connection: Connection, tableName: String, dryRun: Boolean, batch: Boolean): Int {
        val meta = rs.metaData
        val columns = (1..meta.columnCount).map { meta.getColumnLabel(it) }
        val sql = "INSERT INTO $tableName(" + columns.joinToString { "\"$it\"" } + ") VALUES(" +
                columns.joinToString { "?" } + ")"
        if (dryRun) {
            var n = 0
            while (rs.next()) {
                logger.info("{} | {}", sql, columns.indices.map { rs.getObject(it + 1) })
                ++n
            }
            return n
        }

        var affectedRows = 0
        connection.prepareStatement(sql).use { stat ->
            while (rs.next()) {
                columns.indices.forEach { stat.setObject(it + 1, rs.getObject(it + 1)) }
                if (batch) stat.addBatch() else affectedRows += stat.executeUpdate()
            }
            if (batch) affectedRows = stat.executeBatch().sumOf { maxOf(it, 0) }
        }
        return affectedRows
    }
}
