package ai.torrovo.scent.parse.html

import ai.torrovo.scent.ql.h2.ScentSQLSession
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts

object DefaultSQLSessionCreator {
    /**
     * Throws ClassCastException if the context returns any other session type.
     */
    fun create() = ScentSQLContexts.createSession() as ScentSQLSession
}
