/*
 * Hands out privacy contexts in turn from a pool of at most maxContexts, kept in order of agent
 * id. Each computeNextContext call closes leaked contexts, adds one new context if the pool is
 * short, then picks one with a rotating counter. Closing a context also closes the driver pool of
 * its agent.
 */
package ai.torrovo.pulsar.protocol.browser.emulator.context

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyAgent
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyContext
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyManager
import java.time.Instant
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps up to `privacy.context.number` contexts (default 2) and hands them out in turn.
 * Closing a context closes the browser that runs in it.
 */
class MultiPrivacyContextManager(
    val driverPoolManager: WebDriverPoolManager,
    conf: ImmutableConfig
) : PrivacyManager(conf) {
    /**
     * A configured value of 0 or less still allows one context, so the pool is never empty when
     * the index is computed.
     */
    private val maxContexts = conf.getInt(CONTEXT_NUMBER, 2).coerceAtLeast(1)
    /**
     * Ordered by agent id, so the list the counter indexes into keeps the same order between
     * calls.
     */
    private val contexts = ConcurrentSkipListMap<PrivacyAgent, PrivacyContext>(compareBy { it.id })
    private val turn = AtomicInteger()

    val metrics = Metrics()

    override val activeContexts: Map<PrivacyAgent, PrivacyContext> get() = contexts

    /**
     * Synchronized so the leak sweep, size check and add act as one step; two callers of this
     * method cannot both add past maxContexts.
     */
    @Synchronized
    override fun computeNextContext(): PrivacyContext {
        contexts.values.filter { it.isLeaked }.forEach { close(it) }
        if (contexts.size < maxContexts) {
            // Only one context is added per call, so the pool reaches maxContexts over successive
            // calls.
            val context = PrivacyContext(agentGenerator.next())
            contexts[context.privacyAgent] = context
        }

        // floorMod keeps the index non-negative after the counter wraps past Int.MAX_VALUE; for
        // example turn 5 over 2 contexts picks index 1.
        val context = contexts.values.toList()[Math.floorMod(turn.getAndIncrement(), contexts.size)]
        context.lastActiveTime = Instant.now()
        metrics.tasks.mark()
        return context
    }

    override fun close(context: PrivacyContext) {
        context.close()
        // Removes the entry only if the agent still maps to this very context.
        contexts.remove(context.privacyAgent, context)
        driverPoolManager.closeDriverPool(context.privacyAgent)
    }

    override fun close() {
        contexts.values.forEach { close(it) }
    }

    /** the fetch tasks handed a context */
    inner class Metrics {
        val tasks = MetricsSystem.defaultMetricRegistry.multiMetric(this@MultiPrivacyContextManager, "tasks")
    }

    companion object {
        const val CONTEXT_NUMBER = "privacy.context.number"
    }
}
