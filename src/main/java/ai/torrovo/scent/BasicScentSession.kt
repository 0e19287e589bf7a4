package ai.torrovo.scent

import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.scent.context.support.AbstractScentContext
import ai.torrovo.scent.skeleton.ScentSession
import java.util.concurrent.atomic.AtomicInteger

/**
 * A basic scent session, the session id is generated from [ID_START] if not specified.
 * */
open class BasicScentSession constructor(
        context: AbstractScentContext,
        sessionConfig: VolatileConfig,
        id: Int = nextId
): AbstractScentSession(context, sessionConfig, id), ScentSession {

    companion object {
        const val ID_START = 2000_000
        const val ID_END = 2999_999

        private val idGen = AtomicInteger()

        /**
         * The counter is shared by all sessions and increments before use, so the first generated
         * id is 2000001, not ID_START.
         */
        private val nextId: Int get() = ID_START + idGen.incrementAndGet()
    }
}
