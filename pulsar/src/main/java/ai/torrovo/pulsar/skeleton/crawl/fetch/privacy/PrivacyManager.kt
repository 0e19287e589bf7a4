package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import ai.torrovo.pulsar.common.config.ImmutableConfig

/**
 * Hands out the privacy contexts that fetches run in.
 */
abstract class PrivacyManager(val conf: ImmutableConfig) : AutoCloseable {

    protected val agentGenerator: PrivacyAgentGenerator by lazy {
        val className = conf.get(GENERATOR_CLASS, SequentialPrivacyAgentGenerator::class.java.name)
        Class.forName(className).getDeclaredConstructor().newInstance() as PrivacyAgentGenerator
    }

    abstract val activeContexts: Collection<PrivacyContext>

    /** the context for the next fetch */
    abstract fun computeNextContext(): PrivacyContext

    /** drop [context] and what runs in it; the next fetches get another one */
    abstract fun close(context: PrivacyContext)

    companion object {
        const val GENERATOR_CLASS = "privacy.agent.generator.class"
    }
}
