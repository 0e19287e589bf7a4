package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.ql.context.SQLContexts
import ai.torrovo.pulsar.ql.h2.H2SessionDelegate
import ai.torrovo.pulsar.ql.h2.serialId

import java.sql.Connection

import org.h2.engine.ConnectionInfo
import org.h2.engine.Engine
import org.h2.engine.Session
import org.h2.engine.SessionFactory
import org.h2.engine.SessionInterface
import org.h2.engine.SysProperties
import org.h2.jdbc.JdbcConnection
import org.h2.message.DbException
import org.slf4j.LoggerFactory

/**
 * By default, a column name list could be retrieved while executing a sql statement.
 * To hide the internal column list resultset, we add a url parameter:
 * 'jdbc:columnlist:connection' column list retrieval
 * */
object H2SessionFactory : SessionFactory {
    /**
     * Runs on first use of this object and fails it unless the h2.sessionFactory system property
     * names this object.
     */
    init {
        // This factory must be the one configured for h2
        require(System.getProperty("h2.sessionFactory") == "ai.torrovo.scent.ql.h2.H2SessionFactory")
    }

    private val logger = LoggerFactory.getLogger(H2SessionFactory::class.java)
    private val h2sessionLifeCycleMonitor = Any()
    /**
     * Evaluated anew on every access.
     */
    private val scentSqlContext get() = SQLContexts.create()

    @JvmStatic
    fun getInstance() = H2SessionFactory

    fun isColumnRetrieval(conn: Connection): Boolean {
        val url = conn.metaData.url
        // Plain substring test on the connection URL.
        return url.contains("jdbc:columnlist:connection")
    }

    /**
     * Create a new session.
     *
     * @param ci the connection info
     * @return the new session
     */
    override fun createSession(ci: ConnectionInfo): Session = synchronized(h2sessionLifeCycleMonitor) { createSession0(ci) }

    /**
     * Close the ScentSQLSession
     *
     * @param serialId the ScentSQLSession id
     */
    override fun closeSession(serialId: Int) {
        // Same monitor as createSession, so closing never interleaves with creation.
        synchronized(h2sessionLifeCycleMonitor) { scentSqlContext.closeSession(serialId) }
    }

    fun getSession(connection: Connection): ScentSQLSession {
        val conn = connection as JdbcConnection
        return getSession(conn.session)
    }

    fun getH2Session(connection: Connection): Session {
        return getSession(connection).sessionDelegate.implementation as Session
    }

    fun getSession(sessionInterface: SessionInterface): ScentSQLSession {
        // Looks up by serial id; the interface must be an H2 Session.
        return scentSqlContext.getSession((sessionInterface as Session).serialId) as ScentSQLSession
    }

    /**
     * Create a new session.
     *
     * @param ci the connection info
     * @return the new session
     */
    private fun createSession0(ci: ConnectionInfo): Session {
        // Refuses new connections once the context is inactive, before any H2 session is opened.
        if (!scentSqlContext.isActive) {
            throw DbException.get(90098, "Scent sql context is closed")
        }

        // h2session here is equivalent with the context session in pulsar
        logger.debug("Creating scent session for h2 connection | {}", ci.url)
        val h2session = Engine.getInstance().createSession(ci)
        // A process-wide flag, overwritten by each session created.
        SysProperties.serializeJavaObject = ci.isPersistent
        val h2Log = LoggerFactory.getLogger("org.h2")
        if (h2Log.isTraceEnabled) h2session.trace.setLevel(4)

        // The pulsar session takes the H2 serial id, so getSession(serialId) and closeSession can
        // find it later.
        val id: Int = h2session.serialId
        val scentSession = scentSqlContext.createSession(H2SessionDelegate(id, h2session))
        // Unite the session model of h2 and pulsar
        require(scentSession.id == h2session.serialId)

        logger.info(
            "ScentSQLSession {} is created for h2session <{}>, connection: <{}>",
            scentSession, h2session, ci.url
        )

        return h2session
    }
}
