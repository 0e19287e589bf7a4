package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import org.slf4j.LoggerFactory
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The privacy context of an agent: the browser that runs under it and what it fetched.
 */
class PrivacyContext(val privacyAgent: PrivacyAgent) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(PrivacyContext::class.java)
    private val closed = AtomicBoolean()
    private val leaked = AtomicBoolean()
    private val startTime = Instant.now()

    val id get() = privacyAgent
    val numSuccesses = AtomicInteger()
    val numFailures = AtomicInteger()
    val isActive get() = !closed.get()

    /** when the context was last handed out for a fetch */
    @Volatile
    var lastActiveTime: Instant = startTime
    val idleTime: Duration get() = Duration.between(lastActiveTime, Instant.now())

    /** a leaked context must not be used any more: it was marked so, or closed while still listed as active */
    val isLeaked get() = leaked.get() || closed.get()

    val display get() = "${privacyAgent.id} (${numSuccesses.get()} ok, ${numFailures.get()} failed)"

    fun markLeaked() {
        leaked.set(true)
    }

    /** log the state of this context */
    fun report() {
        val state = if (isActive) "active" else "closed"
        val upSeconds = Duration.between(startTime, Instant.now()).seconds
        logger.info("Privacy context {} | {} | up {}s, idle {}s | {}",
            display, state, upSeconds, idleTime.seconds, privacyAgent.contextDir)
    }

    override fun close() {
        closed.set(true)
    }

    override fun toString() = display
}
