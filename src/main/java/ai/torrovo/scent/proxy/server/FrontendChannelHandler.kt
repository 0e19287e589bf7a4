/*
 * Relays what this handler's own channel reads back to the backend channel. HTTP responses and
 * content pass through the intercept pipeline taken from the backend's ProxyServerHandler, and
 * anything else is written and flushed as is. The two channels share one lifetime: unregistering
 * or any exception on this side closes both.
 */
package ai.torrovo.scent.proxy.server

import ai.torrovo.pulsar.common.stringify
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.proxy.ProxyConnectException
import io.netty.util.ReferenceCountUtil
import io.netty.util.internal.logging.InternalLoggerFactory
import java.util.concurrent.atomic.AtomicInteger

open class FrontendChannelHandler(
    private val server: ProxyServer,
    private val backendChannel: Channel
) : ChannelInboundHandlerAdapter() {
    companion object {
        /**
         * Shared by all instances, so each new handler gets the next id, used only to label log
         * lines.
         */
        private val SEQUENCER = AtomicInteger()
    }

    private val log = InternalLoggerFactory.getInstance(FrontendChannelHandler::class.java)
    val id = SEQUENCER.incrementAndGet()
    /**
     * Zero-padded to two digits, e.g. id 7 gives "07"; ids of 100 and above print in full.
     */
    val name = String.format("%02d", id)
    var frontChannel: Channel? = null
    val display get() = "$name-${backendChannel.id()}-${frontChannel?.id()}"
    private val serverHandler get() = backendChannel.pipeline().get(ProxyServerHandler::class.java)
    private val interceptPipeline get() = serverHandler.interceptPipeline

    override fun channelRead(cx: ChannelHandlerContext, msg: Any) {
        // Once the backend is closed, nothing else will consume the message, so it is released
        // here to free its buffer.
        if (!backendChannel.isOpen) {
            ReferenceCountUtil.release(msg)
            return
        }

        when (msg) {
            is HttpResponse -> interceptPipeline.afterResponse(backendChannel, cx.channel(), msg)
            is HttpContent -> interceptPipeline.afterResponse(backendChannel, cx.channel(), msg)
            else -> backendChannel.writeAndFlush(msg)
        }
    }

    override fun channelRegistered(cx: ChannelHandlerContext) {
        frontChannel = cx.channel()
        super.channelRegistered(cx)
    }

    override fun channelUnregistered(cx: ChannelHandlerContext) {
        log.debug("Closing the client channel {}", display)
        // Closing both sides keeps either channel from outliving its peer.
        cx.channel().close()
        backendChannel.close()
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(cx: ChannelHandlerContext, cause: Throwable) {
        if (cause is ProxyConnectException) {
            log.debug("Proxy disconnected, close channels - {} - {}", display, cause.message)
        } else if (log.isDebugEnabled) {
            log.debug("Exception caught, close channels - {} - {}", display, cause.stringify())
        }
        cx.channel().close()
        backendChannel.close()
    }
}
