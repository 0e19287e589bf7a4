/*
 * Binds the generic executor to HarvestResult results, adding no behaviour of its own.
 */
package ai.torrovo.scent.executors

import ai.torrovo.scent.entities.HarvestResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

class AsyncHarvestExecutor(scope: CoroutineScope = GlobalScope) : AsyncExecutor<HarvestResult>(scope)
