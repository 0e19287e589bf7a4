package ai.torrovo.pulsar.common

import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * One line: [prefix], the throwable's simple class name and its message.
 */
fun brief(t: Throwable, prefix: String = ""): String {
    val message = t.message?.lineSequence()?.firstOrNull()?.trim()
    return if (message.isNullOrEmpty()) "$prefix${t.javaClass.simpleName}" else "$prefix${t.javaClass.simpleName}: $message"
}

/**
 * [prefix] followed by the full stack trace, causes included.
 */
fun stringify(t: Throwable, prefix: String = ""): String {
    return prefix + ExceptionUtils.getStackTrace(t)
}
