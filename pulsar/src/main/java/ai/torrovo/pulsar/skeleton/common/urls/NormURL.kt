package ai.torrovo.pulsar.skeleton.common.urls

import ai.torrovo.pulsar.skeleton.common.options.LoadOptions

/**
 * A normalized url with the options to load it.
 */
open class NormURL(
    val spec: String,
    open val options: LoadOptions,
    var href: String? = null
) {
    val args: String get() = options.toString()

    /** the url followed by its options, the form a load task is written in */
    val configuredUrl: String get() = "$spec $args".trim()

    val isNil get() = spec == NIL_SPEC
    val isNotNil get() = !isNil

    override fun equals(other: Any?) = other is NormURL && other.spec == spec && other.args == args

    override fun hashCode() = configuredUrl.hashCode()

    override fun toString() = configuredUrl

    companion object {
        const val NIL_SPEC = "internal://nil"
    }
}
