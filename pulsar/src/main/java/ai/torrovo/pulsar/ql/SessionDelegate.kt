package ai.torrovo.pulsar.ql

/**
 * The database session an SQL session stands on; [id] is that session's serial id.
 */
interface SessionDelegate {
    val id: Int
    val implementation: Any
}
