package ai.torrovo.pulsar.ql.h2.utils

import org.h2.tools.SimpleResultSet
import java.sql.ResultSet

object ResultSetUtils {
    /**
     * Copies the rest of [rs] into a [SimpleResultSet] with the same columns, so the copy outlives the
     * statement and connection of [rs].
     */
    @JvmStatic
    fun copyResultSet(rs: ResultSet): ResultSet {
        val meta = rs.metaData
        val copy = SimpleResultSet()
        copy.autoClose = false
        for (i in 1..meta.columnCount) {
            copy.addColumn(meta.getColumnLabel(i), meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i))
        }
        while (rs.next()) {
            copy.addRow(*Array(meta.columnCount) { rs.getObject(it + 1) })
        }
        return copy
    }

    /**
     * One map per row, from column label to value; NULL values are left out.
     */
    @JvmStatic
    fun getEntitiesFromResultSet(rs: ResultSet): List<Map<String, Any>> {
        return getEntitiesFromResultSetTo(rs, mutableListOf())
    }

    @JvmStatic
    fun <C : MutableCollection<Map<String, Any>>> getEntitiesFromResultSetTo(rs: ResultSet, destination: C): C {
        val meta = rs.metaData
        while (rs.next()) {
            val entity = mutableMapOf<String, Any>()
            for (i in 1..meta.columnCount) {
                rs.getObject(i)?.let { entity[meta.getColumnLabel(i)] = if (it is ResultSet) getEntitiesFromResultSet(it) else it }
            }
            destination.add(entity)
        }
        return destination
    }

    /**
     * The rows of all result sets, in order.
     */
    @JvmStatic
    fun getEntitiesFromResultSets(resultSets: Iterable<ResultSet>): List<Map<String, Any>> {
        val entities = mutableListOf<Map<String, Any>>()
        resultSets.forEach { getEntitiesFromResultSetTo(it, entities) }
        return entities
    }
}
