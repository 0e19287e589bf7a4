package ai.torrovo.pulsar.common

/** Marks a Path field whose directory must exist; the owner creates it by reflection. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiredDirectory
