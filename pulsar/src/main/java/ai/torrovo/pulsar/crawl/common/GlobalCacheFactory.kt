package ai.torrovo.pulsar.crawl.common

/** The global cache factory under its other package name */
typealias GlobalCacheFactory = ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
