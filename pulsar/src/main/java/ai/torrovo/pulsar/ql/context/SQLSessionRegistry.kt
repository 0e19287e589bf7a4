package ai.torrovo.pulsar.ql.context

import ai.torrovo.pulsar.ql.SQLSession
import ai.torrovo.pulsar.ql.h2.H2MemoryDb
import ai.torrovo.pulsar.ql.h2.UDFRegistry
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import org.h2.engine.Session
import org.slf4j.LoggerFactory
import java.sql.Connection
import java.sql.ResultSet
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

/**
 * The SQL side of a context, shared by the SQL contexts: the SQL session of each H2 session, the function groups
 * registered in each new one, and the connections to the context's in-memory database.
 */
class SQLSessionRegistry(val udfClasses: List<KClass<*>>) {
    private val logger = LoggerFactory.getLogger(SQLSessionRegistry::class.java)
    private val sessions = ConcurrentHashMap<Int, SQLSession>()
    private val dbName = "xsql_${ProcessHandle.current().pid()}_${dbIds.incrementAndGet()};DB_CLOSE_DELAY=-1"

    val connectionPool: Queue<Connection> = ConcurrentLinkedQueue()

    val randomConnection: Connection get() = H2MemoryDb().getConnection(dbName)

    val size get() = sessions.size

    /**
     * Registers the function groups in the session's H2 session and keeps the session. Sessions whose H2 session
     * is closed are closed first: stock H2 does not tell the factory when a session closes.
     */
    fun add(session: SQLSession): SQLSession {
        sessions.values.filter { (it.sessionDelegate.implementation as Session).isClosed }.forEach { closeSession(it.id) }

        val h2session = session.sessionDelegate.implementation as Session
        udfClasses.forEach {
            UDFRegistry.register(h2session, it)
            session.registeredAllUdfClasses.add(it.java)
        }
        sessions[session.id] = session
        return session
    }

    fun getSession(serialId: Int): SQLSession {
        return sessions[serialId] ?: throw NoSuchElementException("No SQL session for H2 session #$serialId")
    }

    fun closeSession(serialId: Int) {
        sessions.remove(serialId)?.let {
            logger.debug("Closing SQL session #{}", serialId)
            it.close()
        }
    }

    fun execute(sql: String) {
        withConnection { conn -> conn.createStatement().use { it.execute(sql) } }
    }

    /**
     * The rows are copied, so the result stays readable after the connection is given back.
     */
    fun executeQuery(sql: String): ResultSet {
        return withConnection { conn -> conn.createStatement().use { ResultSetUtils.copyResultSet(it.executeQuery(sql)) } }
    }

    fun close() {
        sessions.keys.toList().forEach { closeSession(it) }
        runCatching { execute("SHUTDOWN") }
        generateSequence { connectionPool.poll() }.forEach { runCatching { it.close() } }
    }

    private fun <T> withConnection(action: (Connection) -> T): T {
        val conn = connectionPool.poll() ?: randomConnection
        try {
            return action(conn)
        } finally {
            connectionPool.offer(conn)
        }
    }

    companion object {
        private val dbIds = AtomicInteger()
    }
}
