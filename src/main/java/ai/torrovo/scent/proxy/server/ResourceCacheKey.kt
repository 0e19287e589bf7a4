package ai.torrovo.scent.proxy.server

/** A resource seen through the proxy, by url and body size. */
data class ResourceCacheKey(val url: String, val size: Int)
