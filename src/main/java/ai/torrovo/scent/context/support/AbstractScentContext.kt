package ai.torrovo.scent.context.support

import ai.torrovo.pulsar.skeleton.context.support.AbstractPulsarContext
import ai.torrovo.pulsar.skeleton.session.PulsarSession
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.ScentEnvironment
import ai.torrovo.scent.skeleton.ScentContext
import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.context.ConfigurableApplicationContext

/**
 * A scent context: a pulsar context whose sessions are scent sessions. The scent environment is set up
 * when the context is made, before any component reads the settings.
 */
abstract class AbstractScentContext(
    applicationContext: ConfigurableApplicationContext
) : AbstractPulsarContext(applicationContext), ScentContext {

    override val scentEnvironment: ScentEnvironment = getBean(ScentEnvironment::class)

    override fun createSession(): BasicScentSession {
        val session = BasicScentSession(this, unmodifiedConfig.toVolatileConfig())
        sessions[session.id] = session
        return session
    }

    override fun closeSession(session: ScentSession) {
        sessions.remove(session.id)
    }

    override fun closeSession(session: PulsarSession) {
        sessions.remove(session.id)
    }
}
