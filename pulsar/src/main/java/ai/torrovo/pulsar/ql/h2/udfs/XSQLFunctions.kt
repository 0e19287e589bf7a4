/*
 * Lists the registered X-SQL functions by querying H2's alias catalog through the calling
 * connection.
 */
package ai.torrovo.pulsar.ql.h2.udfs

import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import java.sql.Connection
import java.sql.ResultSet

@UDFGroup(namespace = "XSQL")
object XSQLFunctions {
    /**
     * The registered functions: name, description, class and method.
     */
    @JvmStatic
    @UDFunction(description = "List all X-SQL functions")
    fun help(@H2Context conn: Connection): ResultSet {
        // REMARKS holds the descriptions UDFRegistry writes with COMMENT ON ALIAS; aliases without
        // a description get none.
        val sql = "SELECT ALIAS_NAME AS NAME, REMARKS AS DESCRIPTION, JAVA_CLASS AS CLASS, JAVA_METHOD AS METHOD" +
                " FROM INFORMATION_SCHEMA.FUNCTION_ALIASES ORDER BY ALIAS_NAME"
        return conn.createStatement().executeQuery(sql)
    }
}
