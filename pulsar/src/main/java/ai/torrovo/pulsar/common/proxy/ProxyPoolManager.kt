package ai.torrovo.pulsar.common.proxy

import ai.torrovo.pulsar.common.config.ImmutableConfig
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs tasks through the proxies of [proxyPool]. The manager is enabled by the config key
 * [PROXY_ENABLED]; it is idle when no task has run for [PROXY_IDLE_TIMEOUT] (default 10m).
 */
open class ProxyPoolManager(
    protected val proxyPool: ProxyPool,
    conf: ImmutableConfig,
) : AutoCloseable {
    private val closed = AtomicBoolean()
    private val runningTasks = AtomicInteger()
    private val idleTimeout = conf.getDuration(PROXY_IDLE_TIMEOUT, Duration.ofMinutes(10))
    @Volatile
    private var lastActiveTime = Instant.now()

    val isEnabled: Boolean = conf.getBoolean(PROXY_ENABLED, false)
    val isActive: Boolean get() = isEnabled && !closed.get()
    val verbose: Boolean = conf.getBoolean(PROXY_VERBOSE, false)
    val numRunningTasks: Int get() = runningTasks.get()
    /** The time since the last task ended; zero while tasks run. */
    val idleTime: Duration get() = if (numRunningTasks > 0) Duration.ZERO else Duration.between(lastActiveTime, Instant.now())
    val isIdle: Boolean get() = idleTime > idleTimeout
    /** The last status report of the manager. */
    var statusString: String = ""

    /** Runs [task] as one of the tasks served through the proxies. */
    fun <R> runTask(task: () -> R): R {
        runningTasks.incrementAndGet()
        try {
            return task()
        } finally {
            lastActiveTime = Instant.now()
            runningTasks.decrementAndGet()
        }
    }

    /** Takes the proxy out of service; [ban] asks to never use it again, as retiring does. */
    open fun takeOff(excludedProxy: ProxyEntry, ban: Boolean) {
        proxyPool.retire(excludedProxy)
    }

    override fun close() {
        closed.set(true)
    }

    companion object {
        const val PROXY_ENABLED = "proxy.enabled"
        const val PROXY_IDLE_TIMEOUT = "proxy.idle.timeout"
        const val PROXY_VERBOSE = "proxy.verbose"
    }
}
