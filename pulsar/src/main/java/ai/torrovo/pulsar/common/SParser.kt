package ai.torrovo.pulsar.common

/** Parses a text into values, with the caller's default for a text that is not one. */
class SParser(val value: String?) {
    fun getLong(defaultValue: Long): Long = value?.trim()?.toLongOrNull() ?: defaultValue
}
