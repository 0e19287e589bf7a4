package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.config.ImmutableConfig

/**
 * A url pool that holds all its urls in memory.
 */
open class ConcurrentUrlPool(conf: ImmutableConfig) : AbstractUrlPool(conf) {
    override fun createCache(name: String, priority: Int): UrlCache = ConcurrentUrlCache(name, priority)
}
