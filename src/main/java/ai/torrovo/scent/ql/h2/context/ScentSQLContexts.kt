package ai.torrovo.scent.ql.h2.context

import ai.torrovo.pulsar.ql.context.SQLContexts
import ai.torrovo.scent.context.ScentContexts
import ai.torrovo.scent.ql.h2.H2SessionFactory
import ai.torrovo.scent.ql.h2.ScentSQLSession
import org.springframework.context.ApplicationContext
import org.springframework.context.ConfigurableApplicationContext
import java.sql.Connection
import java.util.Collections
import java.util.WeakHashMap

/**
 * The active scent SQL context of the process; it is also the active scent context and the active SQL context.
 */
object ScentSQLContexts {
    @Volatile
    private var activeContext: ScentSQLContext? = null

    /**
     * The connection of each session made by [createSession], held while the session is: H2 closes the session of a
     * connection that is let go.
     */
    private val sessionConnections = Collections.synchronizedMap(WeakHashMap<ScentSQLSession, Connection>())

    @Synchronized
    fun create(): ScentSQLContext {
        return activeContext?.takeIf { it.isActive } ?: activate(ScentSQLContext())
    }

    /**
     * The active context if it is over [applicationContext], else a new one over it, activated.
     */
    @Synchronized
    fun create(applicationContext: ApplicationContext): ScentSQLContext {
        val context = activeContext
        if (context != null && context.isActive && context.applicationContext === applicationContext) {
            return context
        }
        return activate(ScentSQLContext(applicationContext as ConfigurableApplicationContext))
    }

    @Synchronized
    fun activate(context: ScentSQLContext): ScentSQLContext {
        activeContext = context
        ScentContexts.activate(context)
        SQLContexts.activate(context)
        return context
    }

    /**
     * A session paired with a new H2 connection to the context's database; it lives as long as that connection.
     */
    fun createSession(): ScentSQLSession {
        // the context first: it sets up the scent environment, which names the session factory that H2SessionFactory requires
        val connection = create().randomConnection
        return H2SessionFactory.getSession(connection).also { sessionConnections[it] = connection }
    }
}
