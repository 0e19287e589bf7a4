package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.config.ImmutableConfig

/**
 * A url pool whose ordered caches each hold up to [capacity] urls in memory and keep the rest
 * in the external store of [loader], see [LoadingUrlCache].
 */
open class LoadingUrlPool(
    val loader: ExternalUrlLoader,
    val capacity: Int,
    conf: ImmutableConfig,
) : AbstractUrlPool(conf) {
    override fun createCache(name: String, priority: Int): UrlCache = LoadingUrlCache(name, priority, capacity, loader)
}
