/*
 * Keeps one intercepting proxy connection alive on top of a proxy pool. Each watch() call
 * classifies the connector's current entry as idle, missing, not working or OK. It then
 * disconnects and retires the entry, or takes the next one from the pool, and refreshes a status
 * line when the entry's failure counters move. The connector owns the current entry and local
 * port, and connect and disconnect both lock on it so they never interleave. close() runs once and
 * closes the base manager, then the connector, then the pool.
 */
package ai.torrovo.scent.proxy.manager

import ai.torrovo.pulsar.common.FileCommand
import ai.torrovo.pulsar.common.prependReadableClassName
import ai.torrovo.pulsar.common.config.ImmutableConfig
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

class InterceptiveProxyPoolManager(
        proxyPool: ProxyPool,
        private val conf: ImmutableConfig
): ProxyPoolManager(proxyPool, conf) {
    private val log = LoggerFactory.getLogger(InterceptiveProxyPoolManager::class.java)

    /**
     * The proxy vendor
     * */
    private val proxyLoader = if (isEnabled) ProxyVendorLoader(conf) else null
    /**
     * The proxy server connector
     * */
    private val connector = ProxyServerConnector(conf)

    /**
     * Result of checkAvailability; the shown code only ever produces IDLE, NO_PROXY, GONE and OK.
     */
    enum class Availability {
        OK, IDLE, NO_PROXY, TEST_IP, SERVER_DISCONNECTED, WILL_DISCONNECT, WILL_EXPIRE, TEMPORARY_LOST, GONE;

        val isOK get() = this == OK

        val isNotOK get() = !isOK

        val isIdle get() = this == IDLE
    }

    /**
     * The counters of the last reported proxy
     * */
    private var numFailedPages: Int = 0
    /**
     * Snapshots of the last reported proxy's counters; reportIfNecessary rebuilds the status
     * whenever either differs from the live value.
     */
    private var numLostConnections: Int = 0

    /**
     * The metrics
     * */
    private val metricRegistry = SharedMetricRegistries.getOrCreate("pulsar")
    /**
     * Metric names get a readable class-name prefix and live in the shared "pulsar" registry, so
     * every instance feeds the same counters.
     */
    private val counterWatches = metricRegistry.counter(prependReadableClassName(this, "watches"))
    private val meterWaits = metricRegistry.meter(prependReadableClassName(this, "waits"))
    private val meterRetires = metricRegistry.meter(prependReadableClassName(this, "retires"))

    /**
     * Read live from the connector on each access, so two reads can differ if another thread
     * switches proxies in between.
     */
    val currentInterceptProxyEntry: ProxyEntry? get() = connector.proxyEntry.get()
    val localPort: Int get() = connector.localPort.get()

    /**
     * Lets close() do its work only once, even under concurrent calls.
     */
    private val closed = AtomicBoolean()

    /**
     * Returns false without waiting when inactive; otherwise it blocks on the connector and throws
     * instead of returning false, so false only ever means inactive.
     */
    @Throws(NoProxyException::class)
    fun waitUntilOnline(): Boolean {
        if (!isActive) {
            return false
        }

        val online = connector.waitUntilOnline()

        meterWaits.mark()

        if (!online) {
            throw NoProxyException("Failed to wait for an online proxy, pool status: $proxyPool")
        }

        return online
    }

    override fun takeOff(excludedProxy: ProxyEntry, ban: Boolean) {
        if (!isActive) {
            return
        }

        // The entry is retired in the pool before waiting, so the connector does not get the same
        // entry back while it goes offline.
        proxyPool.retire(excludedProxy)

        meterRetires.mark()

        connector.waitUntilOffline(excludedProxy)
    }

    /**
     * One monitoring pass: the proxy is snapshotted once so check, handling and report all see the
     * same entry.
     */
    fun watch() {
        if (!isActive) {
            return
        }

        try {
            counterWatches.inc()
            val testProxy = currentInterceptProxyEntry
            val avail = checkAvailability(testProxy)
            handleProxyAvailability(testProxy, avail)
            // The report uses the availability seen before handling, so after a disconnect it
            // still describes the state that caused it.
            testProxy?.let { reportIfNecessary(it, avail) }
        } catch (e: ProxyException) {
            // ProxyException propagates to the caller; every other failure, including a failed
            // require in connectNext, is only logged.
            throw e
        } catch (t: Throwable) {
            log.warn("Unexpected exception", t)
        }
    }

    fun checkAvailability(): Availability {
        return checkAvailability(currentInterceptProxyEntry)
    }

    override fun close() {
        if (isEnabled && closed.compareAndSet(false, true)) {
            log.info("Closing proxy pool monitor ...")
            if (statusString.isNotBlank()) {
                log.info(statusString)
            }

            super.close()

            connector.close()
            proxyPool.close()
        }
    }

    override fun toString(): String {
        return proxyPool.toString()
    }

    /**
     * Idle is tested first, so an idle manager yields IDLE even when no proxy is connected, e.g.
     * testProxy null and isIdle true gives IDLE, not NO_PROXY.
     */
    private fun checkAvailability(testProxy: ProxyEntry?): Availability {
        return when {
            isIdle -> {
                Availability.IDLE
            }
            testProxy == null -> {
                Availability.NO_PROXY
            }
            !testProxy.isWorking -> {
                Availability.GONE
            }
            else -> {
                Availability.OK
            }
        }
    }

    /**
     * IDLE and GONE drop the current proxy, NO_PROXY brings up the next one, and OK leaves it
     * alone.
     */
    private fun handleProxyAvailability(testProxy: ProxyEntry?, avail: Availability) {
        when (avail) {
            Availability.IDLE -> disconnectIfNecessary(testProxy, avail)
            Availability.NO_PROXY -> connectNext(testProxy, avail)
            Availability.GONE -> disconnectIfNecessary(testProxy, avail)
            else -> {}
        }
    }

    private fun connectNext(proxy: ProxyEntry?, avail: Availability) {
        if (!isActive) {
            return
        }

        synchronized(connector) {
            if (proxy != null) {
                disconnectIfNecessary(proxy, avail)
            }

            // An empty pool ends the pass with NoProxyException, which watch() rethrows.
            val nextProxy = proxyPool.take() ?: throw NoProxyException("No proxy found in the pool")

            // Re-checked after the take, since the state can change while waiting for the lock.
            if (isActive) {
                connector.connect(nextProxy)

                // Each require throws IllegalArgumentException if the connector did not switch to
                // the taken entry or the entry is not working.
                require(currentInterceptProxyEntry == nextProxy)
                require(currentInterceptProxyEntry?.isWorking == true)
            }
        }
    }

    private fun disconnectIfNecessary(testProxy: ProxyEntry?, avail: Availability) {
        if (!isActive) {
            return
        }

        synchronized(connector) {
            // Re-read under the lock because the caller's snapshot may be stale; the latest entry
            // is the one disconnected, and a change is only logged.
            val latestProxy = currentInterceptProxyEntry
            log.takeIf { testProxy != latestProxy }?.warn("Proxy has been changed | {} -> {} | {} -> {}",
                    testProxy?.outIp, latestProxy?.outIp, testProxy, latestProxy)

            if (latestProxy != null) {
                log.info("Proxy available {}, disconnect the online proxy | {}", avail, latestProxy)
                // disconnect() hands back the dropped entry, which is retired; a null result
                // retires nothing.
                connector.disconnect()?.let { proxyPool.retire(it) }
            }
        }
    }

    private fun willDisconnectOnCommand(): Boolean {
        return FileCommand.check("IPS-disconnect", 30).also {
            if (it) {
                log.info("Find command IPS-disconnect, disconnect the online proxy")
            }
        }
    }

    private fun reportIfNecessary(proxy: ProxyEntry, avail: Availability, forceReport: Boolean = false) {
        // An empty status forces the first report; e.g. snapshot 2 failed pages and the proxy now
        // shows 3 gives a report and the snapshot becomes 3.
        val proxyUpdated = statusString.isEmpty()
                || numFailedPages != proxy.numFailedPages.get()
                || numLostConnections != proxy.numConnectionLosses.get()

        if (forceReport || proxyUpdated) {
            numFailedPages = proxy.numFailedPages.get()
            numLostConnections = proxy.numConnectionLosses.get()
            statusString = formatStatus(avail.isIdle, avail, proxy)
            if (verbose) {
                log.info(statusString)
                proxyLoader?.bannedSegments?.joinToString()?.takeIf { it.isNotEmpty() }?.apply {
                    log.info("Banned segments: $this")
                }
            }
        }
    }

    private fun formatStatus(isIdle: Boolean, avail: Availability, lastProxy: ProxyEntry? = null): String {
        return when {
            isIdle -> "Proxy is idle for $idleTime | $proxyPool"
            lastProxy == null -> "Proxy <none> is serving $numRunningTasks tasks | $proxyPool"
            else -> "Proxy <${lastProxy.display}> is serving $numRunningTasks tasks ($avail) | " +
                    "${lastProxy.metadata} | $proxyPool"
        }
    }
}
