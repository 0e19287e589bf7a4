/*
 * Keeps one proxy connected through the connector and replaces it when needed. watch() takes a
 * snapshot of the connector's current entry and classifies it as IDLE, NO_PROXY, GONE or OK.
 * handleProxyAvailability then either disconnects the online proxy and retires it to the pool, or
 * takes the next proxy from the pool and connects it. Afterwards the status line is refreshed when
 * the proxy's failure counters change. Connecting and disconnecting both lock the connector
 * object, takeOff blocks until the connector drops a retired proxy, and close runs its shutdown
 * only once.
 */
package ai.torrovo.scent.proxy.manager

import ai.torrovo.pulsar.common.FileCommand
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.prependReadableClassName
import ai.torrovo.pulsar.common.proxy.NoProxyException
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import ai.torrovo.pulsar.common.proxy.ProxyException
import ai.torrovo.pulsar.common.proxy.ProxyPool
import ai.torrovo.pulsar.common.proxy.ProxyPoolManager
import ai.torrovo.scent.proxy.client.ProxyServerConnector
import ai.torrovo.scent.proxy.pool.ProxyVendorLoader

import com.codahale.metrics.SharedMetricRegistries

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

/**
 * Manages the proxies served through the intercepting proxy server connector.
 * */
class InterceptProxyPoolManager(proxyPool: ProxyPool, conf: ImmutableConfig) : ProxyPoolManager(proxyPool, conf) {
    private val logger = LoggerFactory.getLogger(InterceptProxyPoolManager::class.java)
    /**
     * Only created when isEnabled holds at construction; when it is null, reportIfNecessary skips
     * the banned-segment log.
     */
    private val proxyLoader = if (isEnabled) ProxyVendorLoader(conf) else null
    private val connector = ProxyServerConnector(conf)
    /**
     * These hold the counters last seen by reportIfNecessary, so a change in either one triggers a
     * new status string.
     */
    private var numFailedPages = 0
    private var numLostConnections = 0

    /**
     * The registry is shared process-wide under this name, and each metric name gets the readable
     * class name prepended.
     */
    private val metricRegistry = SharedMetricRegistries.getOrCreate("pulsar")
    private val counterWatches = metricRegistry.counter(prependReadableClassName(this, "watches"))
    private val meterWaits = metricRegistry.meter(prependReadableClassName(this, "waits"))
    private val meterRetires = metricRegistry.meter(prependReadableClassName(this, "retires"))

    /**
     * Flipped once by close so that later or concurrent calls return early.
     */
    private val closed = AtomicBoolean()

    /**
     * Read fresh on every access, so two reads can differ; disconnectIfNecessary relies on this to
     * detect a changed proxy.
     */
    val currentInterceptProxyEntry get() = connector.proxyEntry.get()

    val localPort get() = connector.localPort.get()

    /**
     * Monitor the proxy server, ensure it's all right for working.
     * If the proxy lost connection, disconnect and connect it again.
     * */
    fun watch() {
        if (!isActive) {
            return
        }

        try {
            counterWatches.inc()

            val testProxy = currentInterceptProxyEntry

            // The classification and the handler both use the same snapshot, so the disconnect
            // step can compare it with the live entry.
            val availability = checkAvailability(testProxy)
            handleProxyAvailability(testProxy, availability)
            // A status is reported only when a proxy was online at the time of the snapshot.
            if (testProxy != null) {
                reportIfNecessary(testProxy, availability)
            }
        } catch (e: ProxyException) {
            throw e
        } catch (t: Throwable) {
            logger.warn("Unexpected exception", t)
        }
    }

    /**
     * Wait if the current ip is not working.
     * */
    @Throws(NoProxyException::class)
    fun waitUntilOnline(): Boolean {
        if (!isActive) {
            return false
        }

        // The meter is marked after the wait returns, whatever its result; if the wait throws,
        // nothing is marked.
        return connector.waitUntilOnline().also { meterWaits.mark() }
    }

    /**
     * Retire the proxy and wait until the connector takes it offline.
     * */
    override fun takeOff(excludedProxy: ProxyEntry, ban: Boolean) {
        if (!isActive) {
            return
        }

        proxyPool.retire(excludedProxy)
        meterRetires.mark()

        // The connector gets a fresh entry that carries only the host, port, username and password
        // of the retired proxy.
        connector.waitUntilOffline(
            ProxyEntry(excludedProxy.host, excludedProxy.port, excludedProxy.username, excludedProxy.password)
        )
    }

    fun checkAvailability(): Availability {
        return checkAvailability(currentInterceptProxyEntry)
    }
    
    override fun close() {
        if (!isEnabled) {
            return
        }
        
        // compareAndSet lets exactly one caller through, even when close is called concurrently.
        if (!closed.compareAndSet(false, true)) {
            return
        }
    
        logger.info("Closing proxy pool monitor ...")
    
        statusString.takeIf { it.isNotBlank() }?.let { logger.info(it) }
        
        // Shutdown runs in this order: base close, then the connector, then the pool.
        super.close()
        
        connector.close()
        proxyPool.close()
    }
    
    override fun toString(): String {
        return proxyPool.toString()
    }

    private fun checkAvailability(testProxy: ProxyEntry?): Availability {
        // The order of checks decides the result: an idle manager yields IDLE even when a working
        // proxy is online, so that proxy gets disconnected.
        return if (isIdle) {
            // The proxy pool is not used for a long time, disconnect
            Availability.IDLE
        } else if (testProxy == null) {
            Availability.NO_PROXY
        } else if (!testProxy.isWorking) {
            Availability.GONE
        } else {
            Availability.OK
        }
    }

    /**
     * Disconnect or connect the next proxy according to the availability.
     * */
    private fun handleProxyAvailability(testProxy: ProxyEntry?, availability: Availability) {
        // OK, and any value not produced by checkAvailability, leads to no action.
        when (availability) {
            // 1. DISCONNECT IF IDLE
            Availability.IDLE -> {
                disconnectIfNecessary(testProxy, availability)
            }
            // 2. PROXY IS NOT EXIST
            Availability.NO_PROXY -> {
                // Here testProxy is null, so connectNext skips its own disconnect and goes
                // straight to taking from the pool.
                connectNext(testProxy, availability)
            }
            // 3. PROXY HAS GONE OUT OF BUSINESS
            Availability.GONE -> {
                disconnectIfNecessary(testProxy, availability)
            }
            // 4. ALL OTHER CASES
            else -> Unit
        }
    }

    /**
     * Take the next proxy from the pool and connect it.
     * */
    private fun connectNext(proxy: ProxyEntry?, availability: Availability) {
        if (!isActive) {
            return
        }

        // This uses the same monitor as disconnectIfNecessary; the nested call below re-enters the
        // lock because JVM monitors are reentrant.
        synchronized(connector) {
            // disconnect anyway, and the old proxy might be returned
            if (proxy != null) {
                disconnectIfNecessary(proxy, availability)
            }

            // An empty pool raises NoProxyException, which watch passes on as a ProxyException.
            val nextProxy = proxyPool.take() ?: throw NoProxyException("No proxy found in the pool")

            // isActive is checked again after taking, before the connection is made.
            if (!isActive) {
                return
            }

            connector.connect(nextProxy)

            // require throws IllegalArgumentException if the connector does not report exactly
            // this entry as current and working.
            require(nextProxy == currentInterceptProxyEntry)
            require(currentInterceptProxyEntry?.isWorking == true)
        }
    }

    private fun disconnectIfNecessary(testProxy: ProxyEntry?, availability: Availability) {
        if (!isActive) {
            return
        }

        synchronized(connector) {
            // The live entry is read again under the lock, because testProxy may be stale by now.
            val latestProxy = currentInterceptProxyEntry

            // A mismatch is only logged; the disconnect still acts on the latest proxy.
            if (testProxy != latestProxy) {
                logger.warn(
                    "Proxy has been changed | {} -> {} | {} -> {}",
                    testProxy?.outIp, latestProxy?.outIp,
                    testProxy, latestProxy
                )
            }

            // the online proxy might be changed, so we only disconnect if there is still an online proxy
            latestProxy.takeIf { it != null }?.let {
                logger.info("Proxy available {}, disconnect the online proxy | {}", availability, it)
                // Whatever entry the disconnect returns, if any, is retired to the pool.
                connector.disconnect()?.let { proxyPool.retire(it) }
            }
        }
    }

    private fun willDisconnectOnCommand(): Boolean {
        val willDisconnect = FileCommand.check("IPS-disconnect", 30)
        if (willDisconnect) {
            logger.info("Find command IPS-disconnect, disconnect the online proxy")
        }
        return willDisconnect
    }

    private fun reportIfNecessary(proxy: ProxyEntry, availability: Availability, forceReport: Boolean = false) {
        // An empty statusString means no report has been made yet; otherwise, for example, a proxy
        // going from 2 to 3 failed pages forces a refresh.
        val proxyUpdated = statusString.isEmpty()
                || numFailedPages != proxy.numFailedPages.get()
                || numLostConnections != proxy.numConnectionLosses.get()
        if (forceReport || proxyUpdated) {
            numFailedPages = proxy.numFailedPages.get()
            numLostConnections = proxy.numConnectionLosses.get()

            statusString = formatStatus(availability.isIdle, availability, proxy)
            if (verbose) {
                logger.info(statusString)
                // Banned segments are logged only in verbose mode, when a loader exists and the
                // joined list is not empty.
                proxyLoader?.bannedSegments?.joinToString()?.takeIf { it.isNotEmpty() }?.also { logger.info("Banned segments: $it") }
            }
        }
    }

    private fun formatStatus(isIdle: Boolean, availability: Availability, lastProxy: ProxyEntry? = null): String {
        return if (isIdle) {
            "Proxy is idle for ${idleTime} | $proxyPool"
        } else if (lastProxy == null) {
            "Proxy <none> is serving ${numRunningTasks} tasks | $proxyPool"
        } else {
            "Proxy <${lastProxy.display}> is serving ${numRunningTasks} tasks ($availability) | ${lastProxy.metadata} | $proxyPool"
        }
    }

    /**
     * Within this class, checkAvailability only ever yields OK, IDLE, NO_PROXY or GONE.
     */
    enum class Availability {
        OK, IDLE, NO_PROXY, TEST_IP, SERVER_DISCONNECTED, WILL_DISCONNECT, WILL_EXPIRE, TEMPORARY_LOST, GONE;

        val isOK get() = this == OK
        val isNotOK get() = !isOK
        val isIdle get() = this == IDLE
    }
}
