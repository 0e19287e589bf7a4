package ai.torrovo.pulsar.common

import java.awt.Color
import java.time.Duration
import java.util.concurrent.TimeUnit

/** A condition that is always false: keeps a branch compiled but switched off. */
fun alwaysFalse() = false

/** A condition that is always true. */
fun alwaysTrue() = true

fun sleepSeconds(seconds: Int) = sleepSeconds(seconds.toLong())

fun sleepSeconds(seconds: Long) = TimeUnit.SECONDS.sleep(seconds)

/** A lazy value without synchronization, for objects used by one thread. */
fun <T> usfLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

/** A value and the wall time it took to compute. */
data class JvmTimedValue<T>(val value: T, val duration: Duration)

/** Runs [block] and measures it with the JVM's monotonic clock. */
inline fun <T> measureTimedValueJvm(block: () -> T): JvmTimedValue<T> {
    val start = System.nanoTime()
    val value = block()
    return JvmTimedValue(value, Duration.ofNanos(System.nanoTime() - start))
}

/** The class name of [obj] (its outer class for a companion) and [name], joined by a dot: a metric name. */
fun prependReadableClassName(obj: Any, name: String): String {
    val className = obj::class.java.name.removeSuffix("\$Companion")
    return "${className.substringAfterLast('.')}.$name"
}

/** A short form of the duration, e.g. "1m30.5s" for PT1M30.5S. */
fun Duration.readable(): String = toString().removePrefix("PT").lowercase()

/** The color as six hex digits, rrggbb, for CSS. */
fun Color.toHexString(): String = String.format("%02x%02x%02x", red, green, blue)
