/*
 * Builds the seed queue for a resident task. generate loads the task's web nodes from the
 * repository, capped at maxTaskCount. createCollector then gathers each node's anchor and child
 * anchors, drops those already fetched since the task start time, and hands the rest to a new
 * queue collector. Set maxTaskCount before calling generate, and read nodes or collector only
 * after it, since both are lateinit until then.
 */
package ai.torrovo.scent.boot.autoconfigure.component

import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.measureTimedValueJvm
import ai.torrovo.pulsar.common.collect.UrlFeederHelper
import ai.torrovo.pulsar.common.collect.collector.QueueCollector
import ai.torrovo.pulsar.common.urls.PlainUrl
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.persist.WebDb
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.scent.boot.autoconfigure.persist.WebNodeRepository
import ai.torrovo.scent.common.Runtimes
import ai.torrovo.scent.common.WebDbLongTimeTask
import ai.torrovo.scent.crawl.ResidentTask
import ai.torrovo.scent.crawl.createArgs
import ai.torrovo.scent.persist.WebNodePersistable
import org.springframework.data.domain.PageRequest
import java.util.concurrent.ConcurrentLinkedQueue

class DendriticSeedsGenerator(
    val task: ResidentTask,
    val urlFeederHelper: UrlFeederHelper,
    val webDb: WebDb,
    val webNodeRepository: WebNodeRepository,
) {

    private val logger = getLogger(this)

    /**
     * The start of the day serves as the task time and, in string form, as the task id passed into
     * the collector's load args.
     */
    private val taskTime = DateTimes.startOfDay()
    private val taskId = taskTime.toString()
    private val isDev = Runtimes.isDevInstance()

    val readyQueue = ConcurrentLinkedQueue<UrlAware>()
    /**
     * Dev instances take only the first 100 nodes; Int.MAX_VALUE doubles as the no-limit marker
     * that generate checks.
     */
    var maxTaskCount = if (isDev) 100 else Int.MAX_VALUE
    lateinit var nodes: List<WebNodePersistable>
        private set
    lateinit var collector: QueueCollector
        private set

    /**
     * Only the previous fetch and crawl time columns are read back, which is all the
     * fetched-since-start filter needs.
     */
    private val fields = listOf(GWebPage.Field.PREV_FETCH_TIME, GWebPage.Field.PREV_CRAWL_TIME1).map { it.name }.toTypedArray()

    fun generate() {
        // A finite cap reads just the first page of that size; otherwise the whole topic is loaded
        // as one list.
        nodes = if (maxTaskCount != Int.MAX_VALUE) {
            val pageable = PageRequest.of(0, maxTaskCount)
            webNodeRepository.findAllByTopic(task.label, pageable).content
        } else {
            webNodeRepository.findAllByTopic(task.label)
        }

        createCollector()
    }

    private fun createCollector() {
        val priority = task.priority.value

        // the child anchors of every node plus the node's own anchor
        val urls = nodes.flatMapTo(HashSet()) { node ->
            node.node.childAnchors.map { PlainUrl(it.url) } + PlainUrl(node.node.anchor.url)
        }
        logger.info("Checking {} links for task <{}> from database", urls.size, task.name)
        val (fetchedUrls, elapsed) = measureTimedValueJvm {
            val client = WebDbLongTimeTask(webDb, task.name)
            // A URL counts as fetched when its stored previous fetch time is at or after the task
            // start.
            client.getAll(urls, fields).filter { it.prevFetchTime >= task.startTime() }.mapTo(HashSet()) { it.url }
        }

        val collectorName = "QC@" + task.name

        // Unfetched URLs are appended to readyQueue, which is not cleared here, so entries from an
        // earlier generate call stay queued.
        urls.filterNotTo(readyQueue) { it.url in fetchedUrls }
        // Collectors matching the task name are removed before the new one is created over
        // readyQueue.
        urlFeederHelper.removeAllLike(task.name)

        collector = urlFeederHelper.create(collectorName, priority, readyQueue)
        collector.loadArgs = task.createArgs(taskId, taskTime).toString()
        collector.labels.add(task.name)

        // For example, 500 collected URLs with 120 already fetched log 380 tasks and 120 removed.
        logger.info(
            "Generated {} {} tasks with collector {} in {}, with {} ones removed(fetched)",
            readyQueue.size, task.name, collector.name, elapsed, fetchedUrls.size
        )
    }
}
