package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes agents with the ids `seq-1`, `seq-2`, ... in this process.
 */
class SequentialPrivacyAgentGenerator : PrivacyAgentGenerator {
    private val sequence = AtomicInteger()

    override fun next() = PrivacyAgent("seq-" + sequence.incrementAndGet())
}
