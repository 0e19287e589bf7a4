package ai.torrovo.pulsar.common.proxy

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Proxies ready to be used, and the retired ones, which are never handed out again.
 */
open class ProxyPool {
    private val readyProxies = ConcurrentLinkedDeque<ProxyEntry>()
    private val retiredProxies = ConcurrentHashMap.newKeySet<ProxyEntry>()

    /** Adds a proxy to the ready ones, unless it is retired or already there. */
    @Synchronized
    open fun offer(proxy: ProxyEntry): Boolean {
        if (proxy in retiredProxies || proxy in readyProxies) return false
        return readyProxies.add(proxy)
    }

    /** Takes the next working proxy, or null if there is none. */
    open fun take(): ProxyEntry? {
        while (true) {
            val proxy = readyProxies.poll() ?: return null
            if (proxy.isWorking && proxy !in retiredProxies) return proxy
        }
    }

    open fun retire(proxy: ProxyEntry) {
        proxy.isRetired = true
        retiredProxies.add(proxy)
        readyProxies.remove(proxy)
    }

    open fun close() {
        readyProxies.clear()
    }

    override fun toString(): String = "proxies ready: ${readyProxies.size}, retired: ${retiredProxies.size}"
}
