/*
 * Keeps scrape-task records in three Mongo collections (48-hour, monthly and full history) and
 * serves reads, counts and recovery on top of them. saveCascaded writes one record to each
 * collection, takes the id from the 48-hour save and gives it to the other two records and to the
 * task. countTasks and listTasks pick the 48-hour or the monthly repository by how old startTime
 * is. restoreUnfinishedTasks reads unfinished records from the 48-hour collection, saves them back
 * and hands them to queueService, while collectDbStats fills the three public count fields.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTask48HourHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskMonthlyHistoryRepository
import ai.torrovo.scent.entities.Saved
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask48HourHistory
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHistory
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskMonthlyHistory
import ai.torrovo.scent.persist.mongo.v1.createScrapeTaskHistory
import ai.torrovo.scent.rest.api.service.v1.ScrapeServiceV1
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Pageable
import org.springframework.data.mapping.MappingException
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service
import java.time.Duration
import java.time.Instant

@Service
class TaskMultiHistoryService(
    private val a48HourHistoryRepository: ScrapeTask48HourHistoryRepository,
    private val monthlyTaskHistoryRepository: ScrapeTaskMonthlyHistoryRepository,
    private val taskHistoryRepository: ScrapeTaskHistoryRepository,
    private val queueService: PriorityTaskQueueService,
    private val mongoTemplate: MongoTemplate,
) {
    private val logger = getLogger(ScrapeServiceV1::class)
    /**
     * Estimated document counts from the latest collectDbStats call; each stays 0 until that
     * method first runs.
     */
    var last48HourEstCount = 0L
    var lastMonthlyEstCount = 0L
    var lastHistoryEstCount = 0L

    fun countTasks(authToken: String, startTime: Instant, endTime: Instant): Long {
        // The repository is chosen by the distance from startTime to now, not by endTime. toHours
        // truncates, so a start 48 h 59 min ago still reads the 48-hour collection, while a start
        // 72 h ago reads the monthly one.
        return if (Duration.between(startTime, Instant.now()).toHours() <= 48) {
            a48HourHistoryRepository.countByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime)
        } else {
            monthlyTaskHistoryRepository.countByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime)
        }
    }

    fun listTasks(authToken: String, startTime: Instant, endTime: Instant): Page<ScrapeTask> {
        // Only the first 500 matches are returned; later pages are not fetched.
        val pageable = PageRequest.of(0, 500)
        return if (Duration.between(startTime, Instant.now()).toHours() <= 48) {
            a48HourHistoryRepository.findAllByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime, pageable)
                .map { it.identifiedTask }
        } else {
            monthlyTaskHistoryRepository.findAllByAuthTokenAndCreatedAtBetween(authToken, startTime, endTime, pageable)
                .map { it.identifiedTask }
        }
    }

    fun saveCascaded(task: ScrapeTask): Saved<String, ScrapeTask> {
        try {
            return saveCascaded0(task)
        } catch (e: MappingException) {
            task.detail?.resultSet = null
            return saveCascaded0(task)
        }
    }

    private fun saveCascaded0(task: ScrapeTask): Saved<String, ScrapeTask> {
        val history = createScrapeTaskHistory(task)
        // Saved first because its generated id becomes the id of the task and of both other
        // records.
        a48HourHistoryRepository.save(history.a48HourHistory)

        requireNotNull(history.a48HourHistory.id)
        // A task that already has an id must have kept that id through the 48-hour save, otherwise
        // require throws IllegalArgumentException.
        require(task.id == null || task.id == history.a48HourHistory.id)
        task.id = history.a48HourHistory.id
        history.monthlyHistory.id = task.id!!
        history.history.id = task.id!!
        monthlyTaskHistoryRepository.save(history.monthlyHistory)
        taskHistoryRepository.save(history.history)
        require(task.id == history.monthlyHistory.id)
        require(task.id == history.history.id)

        return Saved(requireNotNull(task.id), task)
    }

    fun collectDbStats() {
        last48HourEstCount = mongoTemplate.estimatedCount(ScrapeTask48HourHistory::class.java)
        lastMonthlyEstCount = mongoTemplate.estimatedCount(ScrapeTaskMonthlyHistory::class.java)
        lastHistoryEstCount = mongoTemplate.estimatedCount(ScrapeTaskHistory::class.java)
    }

    fun restoreUnfinishedTasks() {
        val startTime = Instant.now()
        val statusNotFinished = 201
        var page: Pageable = PageRequest.of(0, 2000)
        var recovered = 0

        lateinit var pageResult: Page<ScrapeTask48HourHistory>
        do {
            // Matches records that are not done and whose status code is not 201; each batch is
            // set to 201 before saving, so saved records drop out of this query.
            pageResult = a48HourHistoryRepository.findAllByTaskIsDoneAndTaskStatusCodeNot(false, statusNotFinished, page)
            if (pageResult.hasContent()) {
                logger.info("Recovering {}/{}/{} unfinished tasks", pageResult.content.size, recovered, pageResult.totalElements)
                val historyTasks = pageResult.content
                historyTasks
                    // reset status code
                    .onEach { it.task.statusCode = 201 }
                a48HourHistoryRepository.saveAll(historyTasks)
                queueService.addAll(historyTasks.map { it.identifiedTask })
                recovered += historyTasks.size
                // Because handled records no longer match, the first page always holds the next
                // unrecovered batch, and the loop ends once a read returns nothing.
                page = page.first()
            }
        } while (pageResult.hasContent())

        val elapsedTime = DateTimes.elapsedTime(startTime)
        logger.info("Recovered {} unfinished tasks in {}", recovered, elapsedTime)
    }

    fun deleteAll() {
        // Empties all three collections in turn: 48-hour, monthly, then full history.
        a48HourHistoryRepository.deleteAll()
        monthlyTaskHistoryRepository.deleteAll()
        taskHistoryRepository.deleteAll()
    }
}
