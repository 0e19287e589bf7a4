/*
 * Binds the generic executor to JDBC ResultSet results, adding no behaviour.
 */
package ai.torrovo.scent.executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import java.sql.ResultSet

class AsyncSqlExtractExecutor(scope: CoroutineScope = GlobalScope) : AsyncExecutor<ResultSet>(scope)
