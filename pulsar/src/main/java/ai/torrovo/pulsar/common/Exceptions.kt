package ai.torrovo.pulsar.common

/** An operation this program does not support. */
class NotSupportedException(message: String) : RuntimeException(message)

/** The program is in a state where the operation cannot go on, e.g. it is closing. */
class IllegalApplicationStateException(message: String) : IllegalStateException(message)
