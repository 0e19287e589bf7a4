package ai.torrovo.pulsar.ql.common.annotation

/**
 * Marks the connection parameter that H2 passes to a function; it is not an SQL argument.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class H2Context
