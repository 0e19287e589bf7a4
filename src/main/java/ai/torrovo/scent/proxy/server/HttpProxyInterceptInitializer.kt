package ai.torrovo.scent.proxy.server

/** Adds the intercepts of a client connection to its pipeline; adds none by default. */
open class HttpProxyInterceptInitializer {
    open fun init(pipeline: HttpProxyInterceptPipeline) {}
}
