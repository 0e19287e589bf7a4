package ai.torrovo.pulsar.skeleton.crawl.common

/**
 * Hands out the process-wide [GlobalCache].
 */
class GlobalCacheFactory(val globalCache: GlobalCache)
