/*
 * Proxy-layer exceptions; NoProxyException takes a message only, never a cause.
 */
package ai.torrovo.pulsar.common.proxy

open class ProxyException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

class NoProxyException(message: String? = null) : ProxyException(message)
