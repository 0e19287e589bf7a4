/*
 * Holds the intercepts of one client connection and serves one exchange at a time. beforeRequest
 * records the request and runs the matching request intercepts; afterResponse forwards each
 * response part at once or, when a response intercept matched the head, buffers the body until its
 * last part. The buffering state is unsynchronized, so calls for a connection must come in order.
 */
package ai.torrovo.scent.proxy.server

import io.netty.buffer.CompositeByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpObject
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.LastHttpContent

/**
 * The intercepts of one client connection. A response that some response intercept matches is gathered whole, given
 * to the matching intercepts, and then written to the client; other responses are written part by part.
 */
class HttpProxyInterceptPipeline {
    private val requestIntercepts = mutableListOf<FullRequestIntercept>()
    private val responseIntercepts = mutableListOf<FullResponseIntercept>()
    /**
     * Chosen when the response head arrives and used again at its last part.
     */
    private var matchedResponseIntercepts = listOf<FullResponseIntercept>()
    private var pendingResponse: HttpResponse? = null
    private var pendingContent: CompositeByteBuf? = null

    /** the request being served */
    var httpRequest: HttpRequest? = null
        private set

    fun addLast(intercept: FullRequestIntercept) {
        requestIntercepts.add(intercept)
    }

    fun addLast(intercept: FullResponseIntercept) {
        responseIntercepts.add(intercept)
    }

    fun beforeRequest(request: FullHttpRequest) {
        httpRequest = request
        requestIntercepts.filter { it.match(request, this) }.forEach { it.handleRequest(request, this) }
    }

    /** Passes a response part from [proxyChannel] (toward the target) on to [clientChannel]. */
    fun afterResponse(clientChannel: Channel, proxyChannel: Channel, msg: HttpObject) {
        val request = httpRequest
        if (msg is HttpResponse) {
            // Without a recorded request no intercept can match, so the response passes through.
            matchedResponseIntercepts = if (request == null) listOf() else responseIntercepts.filter { it.match(request, msg, this) }
            if (matchedResponseIntercepts.isNotEmpty()) {
                pendingResponse = msg
                pendingContent = Unpooled.compositeBuffer()
            }
        }

        val response = pendingResponse
        val content = pendingContent
        if (response == null || content == null || request == null) {
            clientChannel.writeAndFlush(msg)
            return
        }

        if (msg is HttpContent) {
            // retain keeps the bytes alive after msg is released, and true moves the writer index
            // so readableBytes counts them.
            content.addComponent(true, msg.content().retain())
            msg.release()
        }
        // A LastHttpContent is also HttpContent, so its bytes were added just above.
        if (msg is LastHttpContent) {
            val full = DefaultFullHttpResponse(response.protocolVersion(), response.status(), content)
            full.headers().set(response.headers())
            // The copied headers may say chunked; the body is whole now, e.g. three 100-byte parts
            // give Content-Length 300.
            HttpUtil.setTransferEncodingChunked(full, false)
            HttpUtil.setContentLength(full, full.content().readableBytes().toLong())
            matchedResponseIntercepts.forEach { it.handleResponse(request, full, this) }
            // Cleared so the next response on this connection starts unbuffered.
            pendingResponse = null
            pendingContent = null
            clientChannel.writeAndFlush(full)
        }
    }
}
