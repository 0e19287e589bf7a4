// Stand-in for a MongoDB server: de.bwaldvogel mongo-java-server (in-memory backend) listening on 127.0.0.1
// at the port from the setting `spring.data.mongodb.port` (default 27017). Used by tests and by the servers' starts.
package ai.torrovo.stubs.mongo

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.slf4j.LoggerFactory

object MongoLauncher {
    const val PORT_KEY = "spring.data.mongodb.port"
    const val HOST = "127.0.0.1"

    private val logger = LoggerFactory.getLogger(MongoLauncher::class.java)
    private val servers = mutableMapOf<Int, MongoServer>()

    val configuredPort get() = System.getProperty(PORT_KEY)?.toIntOrNull() ?: 27017

    /** start a server at [port], unless one of ours is already there; returns "host:port" */
    @Synchronized
    fun start(port: Int = configuredPort): String {
        servers.getOrPut(port) {
            MongoServer(MemoryBackend()).also {
                it.bind(HOST, port)
                logger.info("MongoDB stand-in is listening on {}:{}", HOST, port)
            }
        }
        return "$HOST:$port"
    }

    @Synchronized
    fun stop(port: Int = configuredPort) {
        servers.remove(port)?.shutdownNow()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: configuredPort)
        Thread.currentThread().join()
    }
}
