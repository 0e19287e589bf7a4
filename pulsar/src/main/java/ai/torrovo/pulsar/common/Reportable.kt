package ai.torrovo.pulsar.common

/** Something that can describe what it has done, in text. */
interface Reportable {
    fun report(): String
}
