package ai.torrovo.pulsar.ql.context

import ai.torrovo.pulsar.ql.SQLSession
import ai.torrovo.pulsar.ql.h2.serialId
import org.h2.engine.Session
import org.h2.jdbc.JdbcConnection
import java.sql.Connection

/**
 * Holds the active SQL context, the one that pairs new H2 sessions with SQL sessions.
 */
object SQLContexts {
    @Volatile
    private var activeContext: SQLContext? = null

    /**
     * Makes [context] the active SQL context.
     */
    @Synchronized
    fun <T : SQLContext> activate(context: T): T {
        activeContext = context
        return context
    }

    /**
     * The active SQL context; a new [H2SQLContext] is activated if there is none or it is closed.
     */
    @Synchronized
    fun create(): SQLContext {
        return activeContext?.takeIf { it.isActive } ?: activate(H2SQLContext())
    }

    /**
     * The SQL session paired with the H2 session behind a connection, e.g. the one H2 passes to a function.
     */
    fun getSession(conn: Connection): SQLSession {
        return create().getSession(((conn as JdbcConnection).session as Session).serialId)
    }
}
