package ai.torrovo.pulsar.common.config

/**
 * A short-lived config, e.g. a session's, layered on a [fallback] config: a name it does not set is
 * read from the fallback. Setting a value never changes the fallback.
 */
open class VolatileConfig(val fallback: ImmutableConfig? = null) : MutableConfig() {
    override fun localValue(name: String): String? = values[name] ?: fallback?.localValue(name)

    override fun unbox(): Map<String, String> = (fallback?.unbox().orEmpty() + values).toSortedMap()

    companion object {
        /** One config shared by all who need no config of their own; unsafe to set values on. */
        val UNSAFE = VolatileConfig()
    }
}
