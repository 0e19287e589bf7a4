/*
 * Wraps an H2 session with the id its SQL session is kept under.
 */
package ai.torrovo.pulsar.ql.h2

import ai.torrovo.pulsar.ql.SessionDelegate
import org.h2.engine.Session

class H2SessionDelegate(override val id: Int, override val implementation: Session) : SessionDelegate {
    override fun toString() = "H2SessionDelegate#$id"
}
