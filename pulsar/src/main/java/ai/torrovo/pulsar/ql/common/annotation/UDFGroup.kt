package ai.torrovo.pulsar.ql.common.annotation

/**
 * Marks an object whose @JvmStatic [UDFunction] methods are registered in H2 as NAMESPACE_FUNCTION_NAME.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class UDFGroup(val namespace: String = "")
