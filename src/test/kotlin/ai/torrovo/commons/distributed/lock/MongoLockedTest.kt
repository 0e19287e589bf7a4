package ai.torrovo.commons.distributed.lock

import ai.torrovo.commons.distributed.lock.exception.DistributedLockException
import ai.torrovo.commons.distributed.lock.mongo.alias.MongoLocked
import ai.torrovo.commons.distributed.lock.mongo.configuration.EnableMongoDistributedLock
import com.mongodb.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.bson.Document
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.data.mongodb.core.MongoTemplate
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MongoLockedTest {
    open class Worker(private val mongoTemplate: MongoTemplate) {
        open var other: Worker? = null

        /** While it runs, returns the lock documents it sees and what a second caller gets. */
        @MongoLocked(storeId = "distributeLock", expression = "'job-' + #name", expiration = Interval(value = "20", unit = TimeUnit.SECONDS))
        open fun work(name: String, nested: Boolean): String {
            val held = mongoTemplate.getCollection("distributeLock").countDocuments().toString()
            if (!nested) return held
            val second = runCatching { other!!.work(name, false) }.exceptionOrNull()
            return "$held ${second?.javaClass?.simpleName}"
        }
    }

    @Configuration
    @EnableMongoDistributedLock
    open class Config(private val port: Int) {
        @Bean
        open fun mongoTemplate() = MongoTemplate(MongoClients.create("mongodb://127.0.0.1:$port"), "test")

        @Bean
        open fun worker(mongoTemplate: MongoTemplate) = Worker(mongoTemplate)
    }

    private val server = MongoServer(MemoryBackend())
    private lateinit var context: AnnotationConfigApplicationContext

    @BeforeTest
    fun start() {
        server.bind("127.0.0.1", 0)
        val port = server.localAddress.port
        context = AnnotationConfigApplicationContext()
        context.registerBean(Config::class.java, port)
        context.refresh()
    }

    @AfterTest
    fun stop() {
        context.close()
        server.shutdownNow()
    }

    @Test
    fun lockIsHeldWhileTheMethodRunsAndReleasedAfter() {
        val worker = context.getBean(Worker::class.java)
        worker.other = worker
        val collection = context.getBean(MongoTemplate::class.java).getCollection("distributeLock")

        assertEquals("1 DistributedLockException", worker.work("a", true))
        assertEquals(0, collection.countDocuments())
        // another key is another lock
        assertEquals("1", worker.work("b", false))

        // a lock held by someone else blocks the method until it expires
        collection.insertOne(Document("_id", "job-a").append("token", "x").append("expireAt", Date(System.currentTimeMillis() + 60_000)))
        assertFailsWith<DistributedLockException> { worker.work("a", false) }
        collection.updateOne(Document("_id", "job-a"), Document("\$set", Document("expireAt", Date(0))))
        assertEquals("1", worker.work("a", false))
    }
}
