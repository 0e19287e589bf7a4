/*
 * Overridable hooks for outbound errors; by default both rethrow the cause wrapped in a new
 * Exception.
 */
package ai.torrovo.scent.proxy.server

import io.netty.channel.Channel

/**
 * Handler for out-bound exceptions.
 */
open class ExceptionHandler {
    open fun beforeCatch(backendChannel: Channel, cause: Throwable) {
        throw Exception(cause)
    }

    open fun afterCatch(backendChannel: Channel, frontendChannel: Channel, cause: Throwable) {
        throw Exception(cause)
    }
}
