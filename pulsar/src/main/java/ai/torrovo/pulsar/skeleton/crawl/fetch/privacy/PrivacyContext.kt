package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The privacy context of an agent: the browser that runs under it and what it fetched.
 */
class PrivacyContext(val agent: PrivacyAgent) : AutoCloseable {
    private val closed = AtomicBoolean()

    val id get() = agent.id
    val numSuccesses = AtomicInteger()
    val numFailures = AtomicInteger()
    val isActive get() = !closed.get()

    override fun close() {
        closed.set(true)
    }

    override fun toString() = "$id (${numSuccesses.get()} ok, ${numFailures.get()} failed)"
}
