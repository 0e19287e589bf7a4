package ai.torrovo.pulsar.common

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

/**
 * The logger named after [target]: a KClass, a Class, a name, or any object (its class). A companion
 * object logs under its outer class. [suffix] is appended to the name, e.g. ".Task".
 */
fun getLogger(target: Any, suffix: String = ""): Logger {
    val name = when (target) {
        is KClass<*> -> target.java.name
        is Class<*> -> target.name
        is String -> target
        else -> target::class.java.name
    }.removeSuffix("\$Companion")
    return LoggerFactory.getLogger(name + suffix)
}

/**
 * Logs [t] as a warning on [target]'s logger; an interruption restores the thread's interrupt flag,
 * so the caller's loop can still see it.
 */
fun warnInterruptible(target: Any, t: Throwable, message: String = "", vararg args: Any?) {
    if (t is InterruptedException) {
        Thread.currentThread().interrupt()
    }
    warn(target, t, message, *args)
}

/**
 * Logs a throwable that should not happen, with its stack trace.
 */
fun warnUnexpected(target: Any, t: Throwable, message: String = "") {
    getLogger(target).warn(stringify(t, message.ifEmpty { "Unexpected exception - " }))
}

/**
 * Logs a failure to close a resource; the resource is given up on.
 */
fun warnForClose(target: Any, t: Throwable, message: String = "") {
    warn(target, t, message.ifEmpty { brief(t, "Failed to close - ") })
}

/**
 * Runs [block] and logs any throwable as unexpected instead of throwing it.
 */
fun <T> Any.runCatchingWarnUnexpected(block: () -> T): Result<T> {
    return runCatching(block).onFailure { warnUnexpected(this, it) }
}

private fun warn(target: Any, t: Throwable, message: String, vararg args: Any?) {
    val logger = getLogger(target)
    if (message.isEmpty()) {
        logger.warn(stringify(t))
    } else {
        logger.warn(message, *args)
    }
}
