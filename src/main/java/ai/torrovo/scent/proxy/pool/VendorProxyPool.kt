package ai.torrovo.scent.proxy.pool

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import ai.torrovo.pulsar.common.proxy.ProxyPool

/** A proxy pool that loads proxies from the vendor when it runs out. */
class VendorProxyPool(conf: ImmutableConfig) : ProxyPool() {
    private val loader = ProxyVendorLoader(conf)

    override fun take(): ProxyEntry? {
        return super.take() ?: run {
            loader.load().forEach { offer(it) }
            super.take()
        }
    }
}
