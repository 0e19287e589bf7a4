/*
 * Extends the Pulsar context with a scent environment, and narrows session creation so that it
 * returns a basic scent session.
 */
package ai.torrovo.scent.skeleton

import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.ScentEnvironment

interface ScentContext : PulsarContext {

    val scentEnvironment: ScentEnvironment

    @Throws(Exception::class)
    override fun createSession(): BasicScentSession

    fun closeSession(session: ScentSession)
}
