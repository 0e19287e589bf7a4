/*
 * Pulsar context that also runs X-SQL: every SQL call goes to one SQLSessionRegistry built from
 * the core function groups plus extraUdfClasses. createSession wraps a database session in an
 * H2SQLSession whose config falls back on the context's unmodified config, and the registry
 * registers the functions in its H2 session before keeping it. Closing shuts down the registry
 * before the base context.
 */
package ai.torrovo.pulsar.ql.context

import ai.torrovo.pulsar.ql.SQLSession
import ai.torrovo.pulsar.ql.SessionConfig
import ai.torrovo.pulsar.ql.SessionDelegate
import ai.torrovo.pulsar.ql.h2.H2SQLSession
import ai.torrovo.pulsar.ql.h2.udfs.DomFunctions
import ai.torrovo.pulsar.ql.h2.udfs.DomSelectFunctions
import ai.torrovo.pulsar.ql.h2.udfs.XSQLFunctions
import ai.torrovo.pulsar.skeleton.context.support.BasicPulsarContext
import ai.torrovo.pulsar.skeleton.context.support.PulsarContextConfiguration
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import kotlin.reflect.KClass

/**
 * The SQL context of the pulsar core: its SQL sessions are [H2SQLSession]s, and the core function groups plus
 * [extraUdfClasses] are registered in each H2 session.
 */
open class H2SQLContext(
    applicationContext: ConfigurableApplicationContext = AnnotationConfigApplicationContext(PulsarContextConfiguration::class.java),
    extraUdfClasses: List<KClass<*>> = listOf()
) : BasicPulsarContext(applicationContext), SQLContext {
    /**
     * Each context builds its own registry, and so gets its own in-memory database name.
     */
    private val registry = SQLSessionRegistry(CORE_UDF_CLASSES + extraUdfClasses)

    override val connectionPool get() = registry.connectionPool
    override val randomConnection get() = registry.randomConnection

    override fun createSession(sessionDelegate: SessionDelegate): SQLSession {
        val config = SessionConfig(sessionDelegate, unmodifiedConfig)
        // add first closes kept sessions whose H2 session is already closed, then registers the
        // functions and returns the same session.
        return registry.add(H2SQLSession(this, sessionDelegate, config))
    }

    override fun getSession(serialId: Int) = registry.getSession(serialId)

    override fun closeSession(serialId: Int) = registry.closeSession(serialId)

    override fun execute(sql: String) = registry.execute(sql)

    override fun executeQuery(sql: String) = registry.executeQuery(sql)

    override fun close() {
        // The registry goes first, so its SQL sessions are closed before the base context they
        // belong to.
        registry.close()
        super.close()
    }

    companion object {
        /**
         * Registered in this order in every session, ahead of any extra classes.
         */
        val CORE_UDF_CLASSES: List<KClass<*>> = listOf(DomFunctions::class, DomSelectFunctions::class, XSQLFunctions::class)
    }
}
