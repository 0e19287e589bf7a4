package ai.torrovo.pulsar.ql.common

import ai.torrovo.pulsar.ql.h2.addColumn
import org.h2.tools.SimpleResultSet
import java.sql.ResultSet

object ResultSets {
    /**
     * An empty result set with no columns.
     */
    @JvmStatic
    fun newResultSet(): ResultSet = SimpleResultSet()

    /**
     * A result set with the given VARCHAR columns, open for [SimpleResultSet.addRow]. It is not closed after
     * its last row, so H2 can read it more than once.
     */
    @JvmStatic
    fun newSimpleResultSet(vararg columns: String): SimpleResultSet {
        val rs = SimpleResultSet()
        rs.autoClose = false
        columns.forEach { rs.addColumn(it) }
        return rs
    }

    @JvmStatic
    fun addColumn(rs: SimpleResultSet, name: String) = rs.addColumn(name)

    @JvmStatic
    fun addColumns(rs: SimpleResultSet, vararg names: String) = names.forEach { rs.addColumn(it) }
}
