/*
 * Runs X-SQL on H2 for a scent context. One SQLSessionRegistry, built with the core and scent UDF
 * classes, owns the connection pool, the sessions and SQL execution, and each SQLContext member
 * here delegates to it. createSession wraps each H2 session delegate in a BasicScentSQLSession,
 * configured from the context's unmodified config and added to the registry. close shuts the
 * registry down before the base scent context.
 */
package ai.torrovo.scent.ql.h2.context.support

import ai.torrovo.pulsar.ql.SessionConfig
import ai.torrovo.pulsar.ql.SessionDelegate
import ai.torrovo.pulsar.ql.context.H2SQLContext
import ai.torrovo.pulsar.ql.context.SQLContext
import ai.torrovo.pulsar.ql.context.SQLSessionRegistry
import ai.torrovo.scent.context.support.AbstractScentContext
import ai.torrovo.scent.ql.h2.BasicScentSQLSession
import ai.torrovo.scent.ql.h2.ScentSQLSession
import ai.torrovo.scent.ql.h2.udfs.AnalysisFunctionTables
import ai.torrovo.scent.ql.h2.udfs.AnalysisFunctions
import ai.torrovo.scent.ql.h2.udfs.CommonFunctions
import ai.torrovo.scent.ql.h2.udfs.ExtractFunctionTables
import ai.torrovo.scent.ql.h2.udfs.ExtractFunctions
import ai.torrovo.scent.ql.h2.udfs.ExtractPieceFunctions
import ai.torrovo.scent.ql.h2.udfs.NewsFunctions
import org.springframework.context.ConfigurableApplicationContext
import kotlin.reflect.KClass

/**
 * A scent context that runs X-SQL: each H2 session gets a [ScentSQLSession], with the core and the scent
 * function groups registered in it.
 */
abstract class AbstractScentSQLContext(
    applicationContext: ConfigurableApplicationContext
) : AbstractScentContext(applicationContext), SQLContext {
    /**
     * The registry receives the core UDF classes followed by the seven scent groups.
     */
    private val registry = SQLSessionRegistry(H2SQLContext.CORE_UDF_CLASSES + SCENT_UDF_CLASSES)

    override val connectionPool get() = registry.connectionPool
    override val randomConnection get() = registry.randomConnection

    override fun createSession(sessionDelegate: SessionDelegate): ScentSQLSession {
        // Each session pairs its H2 delegate with the context's unmodified config.
        val config = SessionConfig(sessionDelegate, unmodifiedConfig)
        // The result of add is cast back; the session passed in is a BasicScentSQLSession, which
        // is a ScentSQLSession.
        return registry.add(BasicScentSQLSession(this, sessionDelegate, config)) as ScentSQLSession
    }

    override fun getSession(serialId: Int) = registry.getSession(serialId)

    override fun closeSession(serialId: Int) = registry.closeSession(serialId)

    override fun execute(sql: String) = registry.execute(sql)

    override fun executeQuery(sql: String) = registry.executeQuery(sql)

    override fun close() {
        // The sessions are closed before the scent context they were created with.
        registry.close()
        super.close()
    }

    companion object {
        val SCENT_UDF_CLASSES: List<KClass<*>> = listOf(
            CommonFunctions::class, ExtractFunctions::class, ExtractPieceFunctions::class, AnalysisFunctions::class,
            AnalysisFunctionTables::class, ExtractFunctionTables::class, NewsFunctions::class
        )
    }
}
