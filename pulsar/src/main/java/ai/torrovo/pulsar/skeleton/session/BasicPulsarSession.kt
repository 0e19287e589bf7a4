/*
 * A concrete session whose default id comes from its own counter, starting at 1 and separate from
 * the ids of other session classes.
 */
package ai.torrovo.pulsar.skeleton.session

import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import java.util.concurrent.atomic.AtomicInteger

open class BasicPulsarSession(context: PulsarContext, sessionConfig: VolatileConfig, id: Int = idGen.incrementAndGet()) :
    AbstractPulsarSession(context, sessionConfig, id) {

    companion object {
        private val idGen = AtomicInteger()
    }
}
