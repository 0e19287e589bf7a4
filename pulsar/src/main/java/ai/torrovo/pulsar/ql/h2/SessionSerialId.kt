package ai.torrovo.pulsar.ql.h2

import org.h2.engine.Session

/**
 * The serial id of an H2 session. Stock H2 1.4.197 keeps the field private; its hashCode() returns it.
 */
val Session.serialId: Int get() = hashCode()
