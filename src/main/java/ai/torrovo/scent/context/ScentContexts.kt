package ai.torrovo.scent.context

import ai.torrovo.pulsar.skeleton.context.PulsarContexts
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.context.support.AbstractScentContext
import ai.torrovo.scent.context.support.BasicScentContext

/**
 * The active scent context of the process: made on first use, and then the active pulsar context as well.
 */
object ScentContexts {
    @Volatile
    private var activeContext: AbstractScentContext? = null

    @Synchronized
    fun create(): AbstractScentContext {
        return activeContext?.takeIf { it.isActive } ?: activate(BasicScentContext())
    }

    @Synchronized
    fun activate(context: AbstractScentContext): AbstractScentContext {
        activeContext = context
        PulsarContexts.activate(context)
        return context
    }

    fun createSession(): BasicScentSession = create().createSession()

    @Synchronized
    fun shutdown() {
        activeContext?.close()
        activeContext = null
    }
}

/**
 * Run [block] with the active scent context, then close the context.
 */
fun <R> withContext(block: (AbstractScentContext) -> R): R = ScentContexts.create().use(block)
