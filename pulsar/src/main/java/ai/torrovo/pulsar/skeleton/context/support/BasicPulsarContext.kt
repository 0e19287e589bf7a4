/*
 * Creates sessions for a pulsar context whose Spring beans come, by default, from
 * PulsarContextConfiguration. Each new session gets a volatile config made from the context's
 * unmodified config.
 */
package ai.torrovo.pulsar.skeleton.context.support

import ai.torrovo.pulsar.skeleton.session.BasicPulsarSession
import ai.torrovo.pulsar.skeleton.session.PulsarSession
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * A pulsar context whose components come from [PulsarContextConfiguration], or from the given application context.
 */
open class BasicPulsarContext(
    applicationContext: ConfigurableApplicationContext = AnnotationConfigApplicationContext(PulsarContextConfiguration::class.java)
) : AbstractPulsarContext(applicationContext) {

    override fun createSession(): PulsarSession {
        val session = BasicPulsarSession(this, unmodifiedConfig.toVolatileConfig())
        // Each session is kept in the inherited sessions map under its id, so the context can
        // reach it later.
        sessions[session.id] = session
        return session
    }
}
