package ai.torrovo.scent.proxy.client

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import ai.torrovo.scent.proxy.manager.CustomHandlers
import ai.torrovo.scent.proxy.server.ProxyServer
import org.slf4j.LoggerFactory
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Connects the local intercepting proxy server to a proxy of the pool: clients use the server at [localPort] on
 * 127.0.0.1 (`proxy.server.port`, 0 for a free port), and the server sends their requests through [proxyEntry].
 * The server starts on the first connect. Waits last at most `proxy.connector.wait.timeout` (default 30s).
 */
class ProxyServerConnector(conf: ImmutableConfig) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(ProxyServerConnector::class.java)
    private val requiredPort = conf.getInt("proxy.server.port", 0)
    private val waitTimeout = conf.getDuration("proxy.connector.wait.timeout", Duration.ofSeconds(30))
    private val lock = Object()

    val server = ProxyServer(conf).also {
        val handlers = CustomHandlers(it)
        it.interceptInitializer = handlers.interceptInitializer
        it.exceptionHandler = handlers.exceptionHandler
    }
    /** the proxy the server goes through, null while disconnected */
    val proxyEntry = AtomicReference<ProxyEntry?>()
    /** the port of the local server, 0 until it starts */
    val localPort = AtomicInteger()

    val isOnline get() = proxyEntry.get()?.isWorking == true && server.state.get() == ProxyServer.State.RUNNING

    fun connect(proxy: ProxyEntry) {
        synchronized(lock) {
            localPort.set(server.start(requiredPort))
            server.upstreamProxy.set(proxy)
            proxyEntry.set(proxy)
            lock.notifyAll()
        }
        logger.info("Proxy server 127.0.0.1:{} goes through {}", localPort.get(), proxy)
    }

    /** Goes offline; returns the proxy that was connected. */
    fun disconnect(): ProxyEntry? {
        synchronized(lock) {
            server.upstreamProxy.set(null)
            return proxyEntry.getAndSet(null).also { lock.notifyAll() }
        }
    }

    /** Waits until a working proxy is connected; false if none is within the wait timeout. */
    fun waitUntilOnline(): Boolean = waitFor { isOnline }

    /** Waits until [proxy] is no longer the connected one. */
    fun waitUntilOffline(proxy: ProxyEntry) {
        waitFor { proxyEntry.get() != proxy }
    }

    override fun close() {
        disconnect()
        server.close()
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = Instant.now() + waitTimeout
        synchronized(lock) {
            while (!condition()) {
                val millis = Duration.between(Instant.now(), deadline).toMillis()
                if (millis <= 0 || server.state.get() == ProxyServer.State.CLOSED) {
                    return false
                }
                lock.wait(millis)
            }
        }
        return true
    }
}
