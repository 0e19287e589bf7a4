package ai.torrovo.pulsar.ql.h2

import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.atomic.AtomicInteger

/**
 * In-memory H2 databases. Each connection opens an H2 session, so it gets an SQL session (and the X-SQL
 * functions) when the session factory is configured.
 */
class H2MemoryDb(val user: String = "sa", val password: String = "sa") {
    /**
     * A connection to a new, unnamed-before in-memory database; the database goes away when it is closed.
     */
    val randomConnection: Connection get() = getConnection("random_${ProcessHandle.current().pid()}_${sequence.incrementAndGet()}")

    fun getConnection(dbName: String): Connection {
        return DriverManager.getConnection("jdbc:h2:mem:$dbName", user, password)
    }

    companion object {
        private val sequence = AtomicInteger()
    }
}
