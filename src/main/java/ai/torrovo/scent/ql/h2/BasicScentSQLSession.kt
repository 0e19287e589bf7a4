package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.ql.SessionConfig
import ai.torrovo.pulsar.ql.SessionDelegate
import ai.torrovo.scent.ql.h2.context.support.AbstractScentSQLContext

/**
 * The SQL session the scent SQL contexts create for each H2 session.
 */
open class BasicScentSQLSession(
    context: AbstractScentSQLContext,
    sessionDelegate: SessionDelegate,
    config: SessionConfig
) : AbstractScentSQLSession(context, sessionDelegate, config)
