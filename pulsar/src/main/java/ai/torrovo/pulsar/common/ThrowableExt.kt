package ai.torrovo.pulsar.common

/** The extension form of [brief]; a separate file, so the two don't clash on the JVM. */
fun Throwable.brief(prefix: String = ""): String = brief(this, prefix)

/** The extension form of [stringify]. */
fun Throwable.stringify(prefix: String = ""): String = stringify(this, prefix)
