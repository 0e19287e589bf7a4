package ai.torrovo.scent.proxy.server

import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest

/** Sees each whole request it matches before it is sent on. */
abstract class FullRequestIntercept {
    abstract fun match(httpRequest: HttpRequest, pipeline: HttpProxyInterceptPipeline): Boolean

    abstract fun handleRequest(httpRequest: FullHttpRequest, pipeline: HttpProxyInterceptPipeline)
}
