package ai.torrovo.pulsar.common

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The program's run state. Long loops check [isActive] and stop once the program terminates, which
 * happens on [terminate] or when the JVM shuts down.
 */
object AppContext {
    val HOST_NAME: String = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")

    private val active = AtomicBoolean(true)

    val isActive: Boolean get() = active.get()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { terminate() })
    }

    fun terminate() {
        active.set(false)
    }
}
