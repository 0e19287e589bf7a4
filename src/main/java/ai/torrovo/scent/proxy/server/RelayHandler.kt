package ai.torrovo.scent.proxy.server

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

/** Writes all it reads to [peer] unchanged; closing either side closes the other. */
class RelayHandler(private val peer: Channel) : ChannelInboundHandlerAdapter() {
    override fun channelRead(cx: ChannelHandlerContext, msg: Any) {
        peer.writeAndFlush(msg)
    }

    override fun channelInactive(cx: ChannelHandlerContext) {
        peer.close()
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(cx: ChannelHandlerContext, cause: Throwable) {
        cx.channel().close()
        peer.close()
    }
}
