package ai.torrovo.pulsar.ql

import ai.torrovo.pulsar.skeleton.session.PulsarSession
import java.sql.ResultSet

/**
 * The session paired with a database session: X-SQL functions called in that database session load and parse
 * pages through it. Its id is the database session's serial id.
 */
interface SQLSession : PulsarSession {
    val sessionDelegate: SessionDelegate
    /** the function groups registered in the database session */
    val registeredAllUdfClasses: MutableSet<Class<out Any>>

    fun execute(sql: String)
    fun executeQuery(sql: String): ResultSet
}
