package ai.torrovo.scent.proxy.manager

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.proxy.ProxyPoolManager
import ai.torrovo.scent.proxy.pool.VendorProxyPool
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Chooses the proxy of each fetch through the proxy pool manager that `proxy.pool.manager` names: `intercept`
 * ([InterceptProxyPoolManager]) or `interceptive` ([InterceptiveProxyPoolManager]), over a [VendorProxyPool]. Before a
 * fetch the manager is watched (so it connects the next proxy when none works), and the fetch goes through the local
 * proxy server; with any other setting, or while the manager is not active (`proxy.enabled`), fetches go direct.
 * Each selection runs as a task of the manager, so the manager is idle only when no fetch selected a proxy for
 * `proxy.idle.timeout`.
 */
class ProxyPoolManagerSelector(conf: ImmutableConfig) : ProxySelector(), AutoCloseable {
    private val logger = LoggerFactory.getLogger(ProxyPoolManagerSelector::class.java)

    val manager: ProxyPoolManager? = when (conf.get("proxy.pool.manager", "")) {
        "intercept" -> InterceptProxyPoolManager(VendorProxyPool(conf), conf)
        "interceptive" -> InterceptiveProxyPoolManager(VendorProxyPool(conf), conf)
        else -> null
    }

    override fun select(uri: URI): List<Proxy> {
        val port = when (val m = manager) {
            is InterceptProxyPoolManager -> if (m.isActive && m.run { runTask { watch(); waitUntilOnline() } }) m.localPort else null
            is InterceptiveProxyPoolManager -> if (m.isActive && m.run { runTask { watch(); waitUntilOnline() } }) m.localPort else null
            else -> null
        }
        return listOf(port?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", it)) } ?: Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
        logger.warn("Failed to connect to {} through {} | {}", uri, sa, ioe.message)
    }

    override fun close() {
        manager?.close()
    }
}
