/*
 * Handles one client connection of an HTTP proxy. Each ordinary request is rewritten to origin
 * form with a fresh Host header, run through beforeRequest of the intercept pipeline, and written
 * to a frontend channel aimed at the target that toRequestProto derives. That frontend channel is
 * reused while it is active and the target stays the same. A CONNECT request goes to tunnel
 * instead: once the target connects and the 200 reply is flushed, the HTTP handlers leave the
 * client pipeline and RelayHandlers carry raw bytes both ways. Any close or failure on the client
 * side also closes the frontend channel.
 */
package ai.torrovo.scent.proxy.server

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.util.ReferenceCountUtil
import java.net.URI

/**
 * The handler of one client connection (the backend channel): it passes each whole request through the intercepts and
 * sends it to the target over a channel of its own (the frontend channel), through the server's upstream proxy if it
 * has one. A CONNECT request opens a tunnel to its target that passes bytes unchanged, without intercepts.
 */
class ProxyServerHandler(private val server: ProxyServer) : ChannelInboundHandlerAdapter() {
    /**
     * Built once per connection; the server's intercept initializer fills it before any request
     * arrives.
     */
    val interceptPipeline = HttpProxyInterceptPipeline().also { server.interceptInitializer.init(it) }
    /**
     * The target of the current frontend channel, compared by data-class equality of host, port
     * and ssl to decide whether that channel can be reused.
     */
    private var requestProto: RequestProto? = null
    /**
     * Assigned as soon as a connect starts, so channelInactive and exceptionCaught can close it
     * even while it is still connecting.
     */
    private var frontendChannel: Channel? = null

    override fun channelRead(cx: ChannelHandlerContext, msg: Any) {
        // Only aggregated whole requests are handled; anything else is released here because it is
        // not passed on.
        if (msg !is FullHttpRequest) {
            ReferenceCountUtil.release(msg)
            return
        }

        if (msg.method() == HttpMethod.CONNECT) {
            tunnel(cx, msg)
            return
        }

        // This is null only when the uri is not absolute with a host and there is no Host header.
        val proto = toRequestProto(msg)
        if (proto == null) {
            msg.release()
            // Answers 501 with an empty body and closes the client connection once it is written.
            val response = DefaultFullHttpResponse(msg.protocolVersion(), HttpResponseStatus.NOT_IMPLEMENTED, Unpooled.EMPTY_BUFFER)
            HttpUtil.setContentLength(response, 0)
            cx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
            return
        }

        // The target sees the origin form of the url
        runCatching { URI(msg.uri()) }.getOrNull()?.takeIf { it.isAbsolute }?.let { uri -> msg.setUri(uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")) }
        // For example, host a.com on port 8080 gives "a.com:8080". Port 80 is left out, while 443
        // stays in.
        msg.headers().set(HttpHeaderNames.HOST, if (proto.port == 80) proto.host else "${proto.host}:${proto.port}")
        // Proxy-Connection is meant for the proxy, so it is not forwarded to the target.
        msg.headers().remove("Proxy-Connection")
        // Intercepts see the request already rewritten.
        interceptPipeline.beforeRequest(msg)

        val channel = frontendChannel
        // Same target and still open: keep the connection.
        if (channel != null && channel.isActive && proto == requestProto) {
            channel.writeAndFlush(msg)
            return
        }

        // The old connection went to another target or is no longer active.
        channel?.close()
        requestProto = proto
        val backendChannel = cx.channel()
        // The frontend channel uses the client channel's event loop, so both channels' handlers
        // run on one thread and these fields need no locking.
        val future = Bootstrap().group(backendChannel.eventLoop()).channel(NioSocketChannel::class.java)
            .handler(FrontendHttpChannelInitializer(server, backendChannel, proto, server.trafficCounter, server.newUpstreamProxyHandler()))
            .connect(proto.host, proto.port)
        frontendChannel = future.channel()
        future.addListener(ChannelFutureListener {
            if (it.isSuccess) {
                it.channel().writeAndFlush(msg)
            } else {
                // The request was never written, so it is released here; the failure goes to
                // afterCatch with both channels, and the client is closed.
                ReferenceCountUtil.release(msg)
                server.exceptionHandler.afterCatch(backendChannel, it.channel(), it.cause())
                backendChannel.close()
            }
        })
    }

    override fun channelInactive(cx: ChannelHandlerContext) {
        // The target connection has no use once the client is gone.
        frontendChannel?.close()
        super.channelInactive(cx)
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(cx: ChannelHandlerContext, cause: Throwable) {
        // Reported before both channels are closed.
        server.exceptionHandler.beforeCatch(cx.channel(), cause)
        cx.channel().close()
        frontendChannel?.close()
    }

    private fun tunnel(cx: ChannelHandlerContext, request: FullHttpRequest) {
        val backendChannel = cx.channel()
        // A CONNECT uri is "host:port". For example, "a.com:8443" gives a.com and 8443. "a.com"
        // has no colon, so the whole string is the host and the port defaults to 443. "a.com:x"
        // also falls back to 443.
        val host = request.uri().substringBeforeLast(':')
        val port = request.uri().substringAfterLast(':', "443").toIntOrNull() ?: 443
        val version = request.protocolVersion()
        // Only the version is needed from here on, so the request is released before connecting.
        request.release()
        Bootstrap().group(backendChannel.eventLoop()).channel(NioSocketChannel::class.java)
            .handler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    ch.pipeline().addLast("traffic", server.trafficCounter)
                    server.newUpstreamProxyHandler()?.let { ch.pipeline().addLast("proxyServerHandle", it) }
                    // Bytes from the target go straight to the client.
                    ch.pipeline().addLast("relay", RelayHandler(backendChannel))
                }
            })
            .connect(host, port).addListener(ChannelFutureListener {
                if (!it.isSuccess) {
                    server.exceptionHandler.afterCatch(backendChannel, it.channel(), it.cause())
                    backendChannel.close()
                    return@ChannelFutureListener
                }
                // Set only once the tunnel is connected.
                frontendChannel = it.channel()
                val response = DefaultFullHttpResponse(version, HttpResponseStatus.OK, Unpooled.EMPTY_BUFFER)
                // the client's first tunnelled bytes are read only after the http handlers are gone
                backendChannel.config().isAutoRead = false
                // The pipeline is changed only after the 200 has been flushed, so the reply still
                // passes through the HTTP encoder.
                backendChannel.writeAndFlush(response).addListener(ChannelFutureListener { _ ->
                    val pipeline = backendChannel.pipeline()
                    // These names must match the names the client pipeline was built with; Netty's
                    // remove throws if a name is missing.
                    pipeline.remove("httpCodec")
                    pipeline.remove("aggregator")
                    // Inside the lambda, this is the ProxyServerHandler, which is replaced by a
                    // relay to the target channel.
                    pipeline.replace(this, "relay", RelayHandler(it.channel()))
                    // Reading resumes with raw bytes going into the relay.
                    backendChannel.config().isAutoRead = true
                })
            })
    }

    private fun toRequestProto(request: FullHttpRequest): RequestProto? {
        val uri = runCatching { URI(request.uri()) }.getOrNull()
        if (uri != null && uri.isAbsolute && uri.host != null) {
            val ssl = uri.scheme.equals("https", true)
            return RequestProto(uri.host, if (uri.port > 0) uri.port else if (ssl) 443 else 80, ssl)
        }
        val host = request.headers().get(HttpHeaderNames.HOST) ?: return null
        val port = host.substringAfterLast(':', "").toIntOrNull()
        // When the text after the last colon is not a number, the whole header is kept as the host
        // and the port is 80.
        return RequestProto(host.substringBeforeLast(':').takeIf { port != null } ?: host, port ?: 80, false)
    }
}
