package ai.torrovo.pulsar.ql.common.annotation

/**
 * A user defined SQL function. With [hasShortcut], it is also registered without its group's namespace.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UDFunction(
    val deterministic: Boolean = false,
    val hasShortcut: Boolean = false,
    val description: String = ""
)
