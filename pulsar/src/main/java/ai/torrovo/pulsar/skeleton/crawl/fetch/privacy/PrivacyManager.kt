package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import ai.torrovo.pulsar.common.config.ImmutableConfig
import java.time.Duration

/**
 * Hands out the privacy contexts that fetches run in.
 */
abstract class PrivacyManager(val conf: ImmutableConfig) : AutoCloseable {

    protected val agentGenerator: PrivacyAgentGenerator by lazy {
        val className = conf.get(GENERATOR_CLASS, SequentialPrivacyAgentGenerator::class.java.name)
        Class.forName(className).getDeclaredConstructor().newInstance() as PrivacyAgentGenerator
    }

    private val idleTimeout = conf.getDuration(IDLE_TIMEOUT, Duration.ofMinutes(30))

    /** the contexts in use, by their agent */
    abstract val activeContexts: Map<PrivacyAgent, PrivacyContext>

    /** the context for the next fetch */
    abstract fun computeNextContext(): PrivacyContext

    /** drop [context] and what runs in it; the next fetches get another one */
    abstract fun close(context: PrivacyContext)

    /** close the active contexts that leaked or were not handed out for longer than `privacy.context.idle.timeout` */
    open fun maintain() {
        activeContexts.values.filter { it.isLeaked || it.idleTime > idleTimeout }.forEach { close(it) }
    }

    companion object {
        const val GENERATOR_CLASS = "privacy.agent.generator.class"
        const val IDLE_TIMEOUT = "privacy.context.idle.timeout"
    }
}
