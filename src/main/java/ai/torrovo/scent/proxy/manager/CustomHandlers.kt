/*
 * Hooks one ProxyServer's intercept pipeline to log traffic and to find responses whose bodies
 * repeat unchanged, and logs exceptions from proxied channels. While server.cacheLevel is above
 * zero, the request intercept counts and logs each full request, and the response intercept tracks
 * each non-empty body in server.resourceCache by URL and byte length. Once a body has matched its
 * stored copy often enough, its URL is published in server.notModifiedResources. Both intercepts
 * share one counter, so the response log prints the counter's current value at that moment.
 */
package ai.torrovo.scent.proxy.manager

import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.scent.proxy.client.ProxyServerConnector
import ai.torrovo.scent.proxy.server.ExceptionHandler
import ai.torrovo.scent.proxy.server.FullRequestIntercept
import ai.torrovo.scent.proxy.server.FullResponseIntercept
import ai.torrovo.scent.proxy.server.HttpProxyInterceptInitializer
import ai.torrovo.scent.proxy.server.HttpProxyInterceptPipeline
import ai.torrovo.scent.proxy.server.ProxyServer
import ai.torrovo.scent.proxy.server.ResourceCacheKey
import ai.torrovo.scent.proxy.server.ResourceItem
import io.netty.buffer.ByteBufUtil
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.proxy.ProxyConnectException
import io.netty.util.ReferenceCountUtil
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory

class CustomHandlers(val server: ProxyServer) {
    private val log = LoggerFactory.getLogger(ProxyServerConnector::class.java)

    /**
     * Incremented atomically by the request intercept and only read by the response intercept.
     */
    private val numRequests = AtomicInteger()

    val interceptInitializer = object : HttpProxyInterceptInitializer() {
        override fun init(pipeline: HttpProxyInterceptPipeline) {
            pipeline.addLast(object: FullRequestIntercept() {
                override fun match(httpRequest: HttpRequest, pipeline: HttpProxyInterceptPipeline): Boolean {
                    // At a cacheLevel of zero or below, neither intercept logs or tracks anything.
                    return server.cacheLevel > 0
                }

                override fun handleRequest(httpRequest: FullHttpRequest, pipeline: HttpProxyInterceptPipeline) {
                    numRequests.incrementAndGet()
                    // Header filtering compares names exactly, so differently cased referrer,
                    // User-Agent or Origin headers are still logged.
                    log.debug("Send request #{} - {}\n{}\n{}",
                            numRequests, httpRequest.method(),
                            httpRequest.headers().entries()
                                    .filterNot { it.key in arrayOf("referrer", "User-Agent", "Origin")}
                                    .joinToString { it.key + ": " + it.value },
                            httpRequest.uri)
                }
            })

            pipeline.addLast(object: FullResponseIntercept() {
                override fun match(httpRequest: HttpRequest, httpResponse: HttpResponse, pipeline: HttpProxyInterceptPipeline): Boolean {
                    return server.cacheLevel > 0
                }

                override fun handleResponse(
                        httpRequest: HttpRequest,
                        httpResponse: FullHttpResponse,
                        pipeline: HttpProxyInterceptPipeline
                ) {
                    log.debug("Response for request #{} - {}\n\n", numRequests,
                            httpResponse.headers().joinToString(", ") { it.key + ": " + it.value })

                    val url = httpRequest.uri()
                    val size = httpResponse.content().readableBytes()
                    // Empty bodies never create cache entries.
                    if (size > 0) {
                        // A resource whose content stays the same over repeated checks is recorded as not modified
                        val key = ResourceCacheKey(url, size)
                        val resource = server.resourceCache
                                .computeIfAbsent(key) { ResourceItem() }
                        // Trace for one key: the first response only counts, the second stores its
                        // bytes, and each later identical one raises notModifiedCount, so five
                        // identical responses in a row reach 3 and publish the URL.
                        resource.checkCount += 1

                        val content = httpResponse.content()
                        try {
                            // The reader index is restored in the finally block, so the body is
                            // forwarded from the same offset whatever happens here.
                            content.markReaderIndex()
                            // The extra reference keeps the buffer alive while it is copied; the
                            // finally block drops it only when more than one reference remains.
                            content.retain()
                            if (resource.checkCount == 2) {
                                resource.content = ByteBufUtil.getBytes(content)
                            } else if (resource.checkCount > 2) {
                                val newContent = ByteBufUtil.getBytes(content)
                                // A mismatch leaves the stored bytes as they are, so later
                                // responses are still compared with the second one.
                                if (resource.content.contentEquals(newContent)) {
                                    resource.notModifiedCount += 1
                                    log.debug("Resource is not modified | {}", url)

                                    if (resource.notModifiedCount > 2) {
                                        // Later matches rewrite the same URL with the same key.
                                        server.notModifiedResources[url] = key
                                    }
                                }
                            }
                        } finally {
                            content.resetReaderIndex()
                            if (content.refCnt() > 1) {
                                ReferenceCountUtil.release(content)
                            }
                        }
                    }
                }
            })
        }
    }

    val exceptionHandler = object : ExceptionHandler() {
        // Nothing runs before the exception is handled.
        override fun beforeCatch(backendChannel: Channel, cause: Throwable) {

        }

        override fun afterCatch(backendChannel: Channel, frontendChannel: Channel, cause: Throwable) {
            var message = cause.message
            // IOExceptions are logged in brief form instead of by their raw message.
            when(cause) {
                is IOException -> message = brief(cause)
                is ProxyConnectException -> {
                    require(!frontendChannel.isActive)
                    server.state.set(ProxyServer.State.DISCONNECTED)
                    message = brief(cause)
                }
            }
            // Exceptions without a message are logged by their full string form.
            if (message == null) {
                log.warn(stringify(cause))
            } else {
                log.warn(message)
            }
        }
    }
}
