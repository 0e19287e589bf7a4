/*
 * SQL session pairing a pulsar session with one database session, whose id it takes from the
 * delegate; the SQL it runs is passed to its context.
 */
package ai.torrovo.pulsar.ql.h2

import ai.torrovo.pulsar.ql.SQLSession
import ai.torrovo.pulsar.ql.SessionConfig
import ai.torrovo.pulsar.ql.SessionDelegate
import ai.torrovo.pulsar.ql.context.SQLContext
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.pulsar.skeleton.session.AbstractPulsarSession
import java.sql.ResultSet

/**
 * The SQL session of the pulsar core's SQL context.
 */
class H2SQLSession(
    context: PulsarContext,
    override val sessionDelegate: SessionDelegate,
    config: SessionConfig
) : AbstractPulsarSession(context, config, sessionDelegate.id), SQLSession {
    /**
     * Cast on each use: calls fail with a ClassCastException unless the context is also an
     * SQLContext, as H2SQLContext is.
     */
    private val sqlContext get() = context as SQLContext

    /**
     * Filled by the registry as it registers each function group in this session's H2 session.
     */
    override val registeredAllUdfClasses = mutableSetOf<Class<out Any>>()

    /**
     * With H2SQLContext, statements run on a pooled connection of the registry, not on this
     * session's own H2 session.
     */
    override fun execute(sql: String) = sqlContext.execute(sql)

    override fun executeQuery(sql: String): ResultSet = sqlContext.executeQuery(sql)
}
