/*
 * Stores scrape tasks in five Mongo-backed queues, one for each of the levels HIGHER3, HIGHER2,
 * HIGHER, NORMAL and LOWEST, and hands them out highest level first. add and addAll turn a task's
 * integer priority into a level, wrap the task in that level's entity type and save it through the
 * matching repository. takeTopN walks the levels in orderedPriorities and removes the oldest tasks
 * by createdAt until it has gathered n, while getTopN reads the same slice and leaves it stored.
 * Counts come either exactly from a repository or as estimates from MongoTemplate.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.boot.autoconfigure.persist.PriorityScrapeTaskRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskHigher2Repository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskHigher3Repository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskHigherRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskLowestRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskNormalRepository
import ai.torrovo.scent.persist.mongo.v1.HasScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHigher
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHigher2
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHigher3
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskLowest
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskNormal
import org.slf4j.Logger
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.mongodb.core.query.Query
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import kotlin.reflect.KClass

@Service
class PriorityTaskQueueService(
        private val taskHigher3Repository: ScrapeTaskHigher3Repository,
        private val taskHigher2Repository: ScrapeTaskHigher2Repository,
        private val taskHigherRepository: ScrapeTaskHigherRepository,
        private val taskNormalRepository: ScrapeTaskNormalRepository,
        private val taskLowestRepository: ScrapeTaskLowestRepository,
        private val mongoTemplate: MongoTemplate
) {
    private val logger: Logger = getLogger(this)

    /**
     * This order sets the drain order for takeTopN and the summing order for the estimate methods,
     * so reordering it changes which tasks are handed out first.
     */
    val orderedPriorities: List<Priority13> = listOf(
            Priority13.HIGHER3, Priority13.HIGHER2, Priority13.HIGHER, Priority13.NORMAL, Priority13.LOWEST
    )

    val registeredTaskClasses: Map<Priority13, KClass<out HasScrapeTask>> = mapOf(
            Priority13.HIGHER3 to ScrapeTaskHigher3::class,
            Priority13.HIGHER2 to ScrapeTaskHigher2::class,
            Priority13.HIGHER to ScrapeTaskHigher::class,
            Priority13.NORMAL to ScrapeTaskNormal::class,
            Priority13.LOWEST to ScrapeTaskLowest::class,
    )

    val registeredRepositoryClasses: Map<Priority13, KClass<out PriorityScrapeTaskRepository<out HasScrapeTask>>> = mapOf(
            Priority13.HIGHER3 to ScrapeTaskHigher3Repository::class,
            Priority13.HIGHER2 to ScrapeTaskHigher2Repository::class,
            Priority13.HIGHER to ScrapeTaskHigherRepository::class,
            Priority13.NORMAL to ScrapeTaskNormalRepository::class,
            Priority13.LOWEST to ScrapeTaskLowestRepository::class,
    )

    /**
     * get(id) and deleteAll iterate this map, and getRepository looks levels up in it, so a level
     * added to Priority13 also needs an entry here.
     */
    val registeredRepositories: Map<Priority13, PriorityScrapeTaskRepository<out HasScrapeTask>> = mapOf(
            Priority13.HIGHER3 to taskHigher3Repository,
            Priority13.HIGHER2 to taskHigher2Repository,
            Priority13.HIGHER to taskHigherRepository,
            Priority13.NORMAL to taskNormalRepository,
            Priority13.LOWEST to taskLowestRepository,
    )

    fun add(task: ScrapeTask) {
        // An unrecognised integer priority is turned into LOWEST here, and the else branch sends
        // any level not matched above to the lowest store.
        val pri = parsePriority(task.priority)

        when (pri) {
            Priority13.HIGHER3 -> taskHigher3Repository.save(ScrapeTaskHigher3(task))
            Priority13.HIGHER2 -> taskHigher2Repository.save(ScrapeTaskHigher2(task))
            Priority13.HIGHER -> taskHigherRepository.save(ScrapeTaskHigher(task))
            Priority13.NORMAL -> taskNormalRepository.save(ScrapeTaskNormal(task))
            else -> taskLowestRepository.save(ScrapeTaskLowest(task))
        }
    }

    fun addAll(tasks: List<ScrapeTask>) {
        // Grouping lets each level be written with one saveAll call instead of one save call per
        // task.
        tasks.groupBy { parsePriority(it.priority) }
                .forEach { (p, l) -> addAll(p, l) }
    }

    fun addAll(priority: Priority13, tasks: List<ScrapeTask>) {
        when (priority) {
            Priority13.HIGHER3 -> taskHigher3Repository.saveAll(tasks.map { ScrapeTaskHigher3(it) })
            Priority13.HIGHER2 -> taskHigher2Repository.saveAll(tasks.map { ScrapeTaskHigher2(it) })
            Priority13.HIGHER -> taskHigherRepository.saveAll(tasks.map { ScrapeTaskHigher(it) })
            Priority13.NORMAL -> taskNormalRepository.saveAll(tasks.map { ScrapeTaskNormal(it) })
            else -> taskLowestRepository.saveAll(tasks.map { ScrapeTaskLowest(it) })
        }
    }

    /**
     * The lookup covers only the given level's store, so it returns null for a task saved under a
     * different level.
     */
    fun get(id: String, priority: Priority13): ScrapeTask? {
        return getRepository(priority).findByIdOrNull(id)?.identifiedTask
    }

    fun get(id: String): ScrapeTask? {
        // Stores are searched in map order from HIGHER3 down, and the first hit wins, so an id
        // present in two stores resolves to the higher level.
        return registeredRepositories.values.firstNotNullOfOrNull { it.findByIdOrNull(id)?.identifiedTask }
    }

    /**
     * Counts the matching documents through the repository, so it is exact but can cost more than
     * estimatedCount.
     */
    fun count(priority: Priority13): Long {
        return getRepository(priority).count()
    }

    /**
     * estimatedCount reads collection metadata rather than scanning documents, so it is cheap but
     * can lag behind recent inserts and removals.
     */
    fun estimatedCount(priority: Priority13): Long {
        return when(priority) {
            Priority13.HIGHER3 -> mongoTemplate.estimatedCount(ScrapeTaskHigher3::class.java)
            Priority13.HIGHER2 -> mongoTemplate.estimatedCount(ScrapeTaskHigher2::class.java)
            Priority13.HIGHER -> mongoTemplate.estimatedCount(ScrapeTaskHigher::class.java)
            Priority13.NORMAL -> mongoTemplate.estimatedCount(ScrapeTaskNormal::class.java)
            else -> mongoTemplate.estimatedCount(ScrapeTaskLowest::class.java)
        }
    }

    fun estimatedCount(): Long {
        var count = 0L
        orderedPriorities.forEach { count += estimatedCount(it) }
        return count
    }

    fun estimatedEnqueueOrder(priority: Priority13): Long {
        var count = 0L
        // Sums the estimates of every level that compares less than or equal to the given one
        // under Priority13's ordering, giving a rough count of tasks queued at that level or on
        // the other side of it.
        orderedPriorities.forEach { if (it <= priority) count += estimatedCount(it) }
        return count
    }

    fun deleteAll() {
        registeredRepositories.values.forEach { it.deleteAll() }
    }

    fun takeTopN(n: Int): List<ScrapeTask> {
        val tasks = mutableListOf<ScrapeTask>()

        if (logger.isDebugEnabled) {
            // The guard avoids five extra count calls when debug logging is off.
            logger.debug("counts: " + orderedPriorities.map { estimatedCount(it) }.joinToString(", "))
        }

        orderedPriorities.forEach { p ->
            // quick check
            val count = estimatedCount(p)
            if (count > 0) {
                // Each level is asked for the full n rather than only the shortfall, so the result
                // can exceed n: with n=10, if HIGHER3 yields 4 and HIGHER2 holds 20, this returns
                // 14 tasks, all removed from their stores.
                val result = takeTopN(p, n)
                // Does not need to merge list
                if (tasks.isEmpty() && result.size >= n) {
                    return result
                }

                tasks.addAll(result)
                // we get enough tasks
                if (tasks.size >= n) {
                    return tasks
                }
            }
        }

        return tasks
    }

    fun takeTopN(priority: Priority13, n: Int): List<ScrapeTask> {
        // Sorting ascending by createdAt makes each level first in, first out, and page 0 of size
        // n caps the batch. PageRequest.of rejects an n below 1.
        val sort = Sort.by(Sort.Direction.ASC, "createdAt")
        val pageRequest = PageRequest.of(0, n, sort)
        val query = Query().with(pageRequest)

        return mongoTemplate.run {
            return@run when (priority) {
                // findAllAndRemove deletes the documents it matched, so the returned tasks exist
                // only in the caller's hands afterwards.
                Priority13.HIGHER3 -> findAllAndRemove(query, ScrapeTaskHigher3::class.java).map { it.identifiedTask }
                Priority13.HIGHER2 -> findAllAndRemove(query, ScrapeTaskHigher2::class.java).map { it.identifiedTask }
                Priority13.HIGHER -> findAllAndRemove(query, ScrapeTaskHigher::class.java).map { it.identifiedTask }
                Priority13.NORMAL -> findAllAndRemove(query, ScrapeTaskNormal::class.java).map { it.identifiedTask }
                else -> findAllAndRemove(query, ScrapeTaskLowest::class.java).map { it.identifiedTask }
            }
        }
    }

    fun getTopN(priority: Priority13, n: Int): List<ScrapeTask> {
        val sort = Sort.by(Sort.Direction.ASC, "createdAt")
        val pageRequest = PageRequest.of(0, n, sort)
        val query = Query().with(pageRequest)

        return mongoTemplate.run {
            return@run when (priority) {
                // The query matches takeTopN's, but find leaves the documents in place, and
                // mapNotNull drops entries whose identifiedTask is null.
                Priority13.HIGHER3 -> find(query, ScrapeTaskHigher3::class.java).mapNotNull { it.identifiedTask }
                Priority13.HIGHER2 -> find(query, ScrapeTaskHigher2::class.java).mapNotNull { it.identifiedTask }
                Priority13.HIGHER -> find(query, ScrapeTaskHigher::class.java).mapNotNull { it.identifiedTask }
                Priority13.NORMAL -> find(query, ScrapeTaskNormal::class.java).mapNotNull { it.identifiedTask }
                else -> find(query, ScrapeTaskLowest::class.java).mapNotNull { it.identifiedTask }
            }
        }
    }

    private fun getRepository(priority: Priority13): PriorityScrapeTaskRepository<out HasScrapeTask> {
        // A level missing from registeredRepositories falls back to the lowest store, which
        // mirrors the else branches above.
        return registeredRepositories[priority] ?: taskLowestRepository
    }

    private fun parsePriority(priority: Int): Priority13 {
        // valueOfOrNull yields null for an integer with no matching level, and such tasks go to
        // LOWEST rather than failing.
        return Priority13.valueOfOrNull(priority) ?: Priority13.LOWEST
    }
}
