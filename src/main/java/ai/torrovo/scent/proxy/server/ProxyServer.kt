package ai.torrovo.scent.proxy.server

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.proxy.HttpProxyHandler
import io.netty.handler.proxy.ProxyHandler
import io.netty.handler.ssl.SslContext
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * A local http proxy on 127.0.0.1. Requests go to their targets through [upstreamProxy] if one is set, else directly.
 * Every byte read from the targets is counted by [trafficCounter]. With a cache level above 0
 * (`proxy.server.cache.level`), the intercepts of [CustomHandlers][ai.torrovo.scent.proxy.manager.CustomHandlers]
 * track which resources do not change.
 */
class ProxyServer(conf: ImmutableConfig) : AutoCloseable {
    enum class State { INIT, RUNNING, DISCONNECTED, CLOSED }

    private val bossGroup = NioEventLoopGroup(1)
    private val workerGroup = NioEventLoopGroup()
    private var serverChannel: Channel? = null

    val state = AtomicReference(State.INIT)
    val cacheLevel = conf.getInt("proxy.server.cache.level", 0)
    val resourceCache = ConcurrentHashMap<ResourceCacheKey, ResourceItem>()
    val notModifiedResources = ConcurrentHashMap<String, ResourceCacheKey>()
    /** for targets over TLS; none is made here, so only plain http targets are served */
    var clientSslCtx: SslContext? = null
    var interceptInitializer = HttpProxyInterceptInitializer()
    var exceptionHandler = ExceptionHandler()
    val trafficCounter = TrafficCounter2(workerGroup)
    /** the proxy requests go through; none means direct */
    val upstreamProxy = AtomicReference<ProxyEntry?>()

    val port get() = (serverChannel?.localAddress() as? InetSocketAddress)?.port ?: 0

    /** Binds the server to [port] on 127.0.0.1 (0 picks a free port) and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        if (serverChannel == null) {
            serverChannel = ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel::class.java)
                .childHandler(object : ChannelInitializer<Channel>() {
                    override fun initChannel(ch: Channel) {
                        ch.pipeline().addLast("httpCodec", HttpServerCodec())
                            .addLast("aggregator", HttpObjectAggregator(64 * 1024 * 1024))
                            .addLast("serverHandle", ProxyServerHandler(this@ProxyServer))
                    }
                })
                .bind("127.0.0.1", port).sync().channel()
            state.set(State.RUNNING)
        }
        return this.port
    }

    fun newUpstreamProxyHandler(): ProxyHandler? = upstreamProxy.get()?.let { proxy ->
        val address = InetSocketAddress(proxy.host, proxy.port)
        if (proxy.username != null) HttpProxyHandler(address, proxy.username, proxy.password ?: "") else HttpProxyHandler(address)
    }

    @Synchronized
    override fun close() {
        if (state.getAndSet(State.CLOSED) != State.CLOSED) {
            serverChannel?.close()?.syncUninterruptibly()
            bossGroup.shutdownGracefully()
            workerGroup.shutdownGracefully()
            trafficCounter.release()
        }
    }
}
