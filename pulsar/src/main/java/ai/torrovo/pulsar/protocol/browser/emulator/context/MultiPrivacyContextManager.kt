package ai.torrovo.pulsar.protocol.browser.emulator.context

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyContext
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps up to `privacy.context.number` contexts (default 2) and hands them out in turn.
 * Closing a context closes the browser that runs in it.
 */
class MultiPrivacyContextManager(
    val driverPoolManager: WebDriverPoolManager,
    conf: ImmutableConfig
) : PrivacyManager(conf) {
    private val maxContexts = conf.getInt(CONTEXT_NUMBER, 2).coerceAtLeast(1)
    private val contexts = CopyOnWriteArrayList<PrivacyContext>()
    private val turn = AtomicInteger()

    override val activeContexts: Collection<PrivacyContext> get() = contexts.filter { it.isActive }

    @Synchronized
    override fun computeNextContext(): PrivacyContext {
        contexts.removeIf { !it.isActive }
        if (contexts.size < maxContexts) {
            contexts.add(PrivacyContext(agentGenerator.next()))
        }
        return contexts[Math.floorMod(turn.getAndIncrement(), contexts.size)]
    }

    override fun close(context: PrivacyContext) {
        context.close()
        contexts.remove(context)
        driverPoolManager.closeDriverPool(context.id)
    }

    override fun close() {
        contexts.forEach { close(it) }
    }

    companion object {
        const val CONTEXT_NUMBER = "privacy.context.number"
    }
}
