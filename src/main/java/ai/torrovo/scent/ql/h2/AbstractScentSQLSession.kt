/*
 * An abstract SQL session that joins a scent session to an SQL context; its id comes from the
 * session delegate, and execute and executeQuery pass SQL strings straight to that context.
 */
package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.ql.SessionConfig
import ai.torrovo.pulsar.ql.SessionDelegate
import ai.torrovo.pulsar.ql.common.types.ValueDom
import ai.torrovo.pulsar.ql.context.SQLContext
import ai.torrovo.scent.AbstractScentSession
import ai.torrovo.scent.ql.h2.context.support.AbstractScentSQLContext

import java.sql.ResultSet

import kotlin.reflect.KClass

abstract class AbstractScentSQLSession(
    context: AbstractScentSQLContext,
    override val sessionDelegate: SessionDelegate,
    config: SessionConfig
) : AbstractScentSession(context, config, sessionDelegate.id), ScentSQLSession {

    /**
     * Recast on each read from the inherited context, which the constructor receives as an
     * AbstractScentSQLContext.
     */
    val sqlContext: SQLContext get() = context as AbstractScentSQLContext

    val udfClassSamples: MutableSet<KClass<out Any>> = mutableSetOf()

    override val registeredAllUdfClasses = mutableSetOf<Class<out Any>>()

    fun parseValueDom(page: WebPage): ValueDom {
        // Parses the page with the inherited parse, then wraps the result through ValueDom.get.
        return ValueDom.get(parse(page))
    }

    override fun execute(sql: String) {
        sqlContext.execute(sql)
    }

    override fun executeQuery(sql: String): ResultSet {
        return sqlContext.executeQuery(sql)
    }
}
