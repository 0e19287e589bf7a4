/*
 * Builds the pipeline for the outbound connection: traffic accounting, an optional upstream proxy
 * handler, TLS when the request needs it, then an HTTP client codec and a FrontendChannelHandler
 * that relays replies to the backend channel.
 */
package ai.torrovo.scent.proxy.server

import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.proxy.ProxyHandler
import io.netty.handler.traffic.GlobalTrafficShapingHandler

/**
 * Client - Proxy
 */
open class FrontendHttpChannelInitializer(
    private val server: ProxyServer,
    private val backendChannel: Channel,
    private val requestProto: RequestProto,
    private val throughputCounter: GlobalTrafficShapingHandler,
    private val proxyHandler: ProxyHandler?
) : ChannelInitializer<Channel>() {
    override fun initChannel(channel: Channel) {
        val pipeline = channel.pipeline()

        pipeline.addLast("traffic", throughputCounter)
        // The proxy handler sits before TLS, so the tunnel is set up before the handshake starts.
        proxyHandler?.also { pipeline.addLast("proxyServerHandle", it) }

        if (requestProto.ssl) {
            val host = requestProto.host
            val port = requestProto.port
            pipeline.addLast(server.clientSslCtx?.newHandler(channel.alloc(), host, port))
        }

        pipeline.addLast("httpCodec", HttpClientCodec())
        pipeline.addLast("proxyClientHandle", FrontendChannelHandler(server, backendChannel))
    }
}
