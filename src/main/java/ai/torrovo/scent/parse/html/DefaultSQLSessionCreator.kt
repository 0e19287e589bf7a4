/*
 * Hands out sessions by delegating each create() call to ScentSQLContexts.createSession().
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.scent.ql.h2.context.ScentSQLContexts

object DefaultSQLSessionCreator {
    fun create() = ScentSQLContexts.createSession()
}
