package ai.torrovo.pulsar.skeleton.context

import ai.torrovo.pulsar.skeleton.context.support.BasicPulsarContext

/**
 * The active pulsar context of the process: made on first use, or the one last activated.
 */
object PulsarContexts {
    @Volatile
    private var activeContext: PulsarContext? = null

    @Synchronized
    fun create(): PulsarContext = activeContext?.takeIf { it.isActive } ?: BasicPulsarContext().also { activeContext = it }

    @Synchronized
    fun activate(context: PulsarContext): PulsarContext {
        activeContext = context
        return context
    }

    fun createSession() = create().createSession()

    /** loads the urls submitted to the active context that no crawl loop has taken yet */
    fun await() = create().await()

    @Synchronized
    fun shutdown() {
        activeContext?.close()
        activeContext = null
    }
}
