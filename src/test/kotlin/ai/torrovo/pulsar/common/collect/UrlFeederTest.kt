/*
 * Tests UrlFeeder, which drains URL pools in priority order. The first test uses a
 * ConcurrentUrlPool with a real-time cache and a named collector. The second uses a
 * LoadingUrlPool, whose caches keep only a few URLs in memory and send the rest to an external
 * store. MemoryLoader is that store, kept in maps by topic name. It counts each load call, so the
 * test can see when the delay between loads holds a load back.
 */
package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.common.urls.PlainUrl
import ai.torrovo.pulsar.common.urls.UrlAware
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UrlFeederTest {
    /** An external store in memory, by topic name. */
    class MemoryLoader(loadDelay: Duration) : DelayExternalUrlLoader(loadDelay) {
        /**
         * URLs per topic name, kept in arrival order.
         */
        val store = mutableMapOf<String, MutableList<UrlAware>>()
        /**
         * Number of loadToNow calls per topic name, counting calls that find nothing.
         */
        val loads = mutableMapOf<String, Int>()

        override fun save(url: UrlAware, topic: UrlTopic) { store.getOrPut(topic.name) { mutableListOf() }.add(url) }
        override fun saveAll(urls: Iterable<UrlAware>, topic: UrlTopic) = urls.forEach { save(it, topic) }
        override fun doCountRemaining() = store.values.sumOf { it.size }
        override fun doCountRemaining(topic: UrlTopic) = store[topic.name]?.size ?: 0
        override fun deleteAll(topic: UrlTopic) = (store.remove(topic.name)?.size ?: 0).toLong()

        override fun <T> loadToNow(sink: MutableCollection<T>, size: Int, topic: UrlTopic, transformer: (UrlAware) -> T): Collection<T> {
            loads.merge(topic.name, 1, Int::plus)
            // An unknown topic leaves the sink unchanged.
            val urls = store[topic.name] ?: return sink
            // Takes from the front at most the smallest of the requested size, the topic's page
            // size and the stored count. Taken URLs leave the store.
            repeat(minOf(size, topic.pageSize, urls.size)) { sink.add(transformer(urls.removeAt(0))) }
            return sink
        }
    }

    /**
     * The priority is stored as the level's integer value.
     */
    private fun link(url: String, priority: Priority13) = Hyperlink(url, priority = priority.value)

    @Test
    fun feederServesByPriorityThenByArrival() {
        val pool = ConcurrentUrlPool(ImmutableConfig())
        pool.add(link("http://a.com/lowest", Priority13.LOWEST))
        pool.add(link("http://a.com/normal1", Priority13.NORMAL))
        pool.add(link("http://a.com/normal2", Priority13.NORMAL))
        // between HIGHER (-1000) and NORMAL (0): goes to HIGHER
        pool.add(Hyperlink("http://a.com/higher", priority = -500))
        // The real-time cache is served before every priority level, as the expected order shows.
        pool.realTimeCache.add(PlainUrl("http://a.com/realtime"))

        val feeder = UrlFeeder(pool)
        val helper = UrlFeederHelper(feeder)
        val queue = ConcurrentLinkedQueue<UrlAware>(listOf(PlainUrl("http://a.com/q", "-label task")))
        // The collector reads the queue at priority HIGHER2, and its loadArgs are appended to each
        // collected URL's own args.
        val collector = helper.create("QC@task", Priority13.HIGHER2.value, queue)
        collector.loadArgs = "-taskId 1"

        assertEquals(5, feeder.estimatedOrder(Priority13.NORMAL.value))
        val urls = feeder.toList()
        // The order is real-time first, then q at HIGHER2, higher, the two NORMAL URLs in arrival
        // order, and lowest last.
        assertEquals(listOf("realtime", "q", "higher", "normal1", "normal2", "lowest"), urls.map { it.url.substringAfterLast("/") })
        assertEquals("-label task -taskId 1", urls[1].args)
        assertEquals(1, collector.collectedCount)

        // Removes the collector named with "task", so looking it up by name finds nothing.
        helper.removeAllLike("task")
        assertTrue(feeder.findByName("QC@task").isEmpty())
    }

    @Test
    fun loadingCacheOverflowsToTheStoreAndLoadsBackWhenDue() {
        val loader = MemoryLoader(Duration.ofHours(1))
        // Each ordered cache keeps 2 URLs in memory. The other 3 go to the store, and
        // estimatedSize counts them too.
        val pool = LoadingUrlPool(loader, 2, ImmutableConfig())
        (1..5).forEach { pool.add(link("http://a.com/$it", Priority13.NORMAL)) }
        val cache = pool.orderedCaches.getValue(Priority13.NORMAL.value)
        assertEquals(2, cache.size)
        assertEquals(5, cache.estimatedSize)

        val feeder = UrlFeeder(pool)
        val first = feeder.toList()
        // two from memory, then one load of a page of two; the next load is not due for an hour
        assertEquals(listOf("1", "2", "3", "4"), first.map { it.url.substringAfterLast("/") })
        // The topic is named after the priority level, and only one load has happened so far.
        assertEquals(1, loader.loads["NORMAL"])
        // The hour-long delay blocks the next load, so the feeder has nothing more.
        assertFalse(feeder.iterator().hasNext())

        // After reset the loader loads again and yields the last stored URL.
        loader.reset()
        assertEquals(listOf("5"), feeder.map { it.url.substringAfterLast("/") })

        // deepClear empties the external store as well as the memory cache.
        cache.deepClear()
        assertEquals(0, loader.countRemaining())
    }
}
