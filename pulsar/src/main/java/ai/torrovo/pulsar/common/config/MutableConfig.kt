package ai.torrovo.pulsar.common.config

/**
 * A config whose values can be set. A system property of the same name still wins.
 */
open class MutableConfig(values: Map<String, String> = mapOf()) : ImmutableConfig(values) {
    /** Sets the value; a null value unsets it. */
    open fun set(name: String, value: String?) {
        if (value == null) values.remove(name) else values[name] = value
    }
}
