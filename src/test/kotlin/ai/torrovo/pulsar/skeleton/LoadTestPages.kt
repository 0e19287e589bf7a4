package ai.torrovo.pulsar.skeleton

import ai.torrovo.stubs.mongo.MongoLauncher
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test pages served from this machine, with the number of requests per path, and the MongoDB stand-in
 * that holds the page store (a database of its own per use).
 */
class LoadTestPages : AutoCloseable {
    val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val server = serve { path -> hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet(); PAGES[path] }
    val base = "http://127.0.0.1:${server.address.port}"

    fun hits(path: String) = hits[path]?.get() ?: 0

    override fun close() = server.stop(0)

    companion object {
        private val PAGES = mapOf(
            "/a.html" to ("""<html><head><title>Page A</title></head><body vi="0 0 1200 900">
                <div id="list" vi="10 20 800 300"><a href="/b.html" vi="10 20 200 30">to B</a>
                <img src="x.png" vi="10 60 100 100"><p vi="10 170 500 40">First paragraph</p></div></body></html>"""),
            "/b.html" to ("""<html><head><title>Page B</title></head><body vi="0 0 1200 600">
                <h1 vi="0 0 600 50">Title B</h1><p vi="0 60 600 40">Second page</p></body></html>"""),
        )

        /** a server on this machine that answers a path with the page [page] gives for it, or 404 */
        fun serve(page: (String) -> String?): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val html = page(exchange.requestURI.path)
                val bytes = (html ?: "not found").toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.sendResponseHeaders(if (html == null) 404 else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }

        /** start the MongoDB stand-in on a free port and point the page store at a new database in it */
        fun startMongo(db: String) {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("gora.mongodb.servers", MongoLauncher.start(port))
            System.setProperty("gora.mongodb.db", db)
        }
    }
}
