package ai.torrovo.pulsar.ql.context

import ai.torrovo.pulsar.ql.SQLSession
import ai.torrovo.pulsar.ql.SessionDelegate
import java.sql.Connection
import java.sql.ResultSet
import java.util.Queue

/**
 * Runs X-SQL: it pairs each H2 session with an [SQLSession] and registers the X-SQL functions in it.
 */
interface SQLContext {
    val isActive: Boolean
    /** connections given back after use, to be taken again */
    val connectionPool: Queue<Connection>
    /** a new connection to the context's database */
    val randomConnection: Connection

    fun createSession(sessionDelegate: SessionDelegate): SQLSession
    /** the session paired with the H2 session of the serial id; throws if there is none */
    fun getSession(serialId: Int): SQLSession
    fun closeSession(serialId: Int)

    fun execute(sql: String)
    fun executeQuery(sql: String): ResultSet
}
