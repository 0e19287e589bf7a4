/*
 * Saves scrape tasks into one of three Mongo collections, chosen by the task's age. Status
 * messages arriving on a Redis channel carry a task id; the matching task JSON is read from Redis
 * and routed by age, while persistTask routes a task passed in directly. Every failure is logged
 * and swallowed, so neither callers nor the listener see an exception.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask48HourHistory
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHistory
import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskMonthlyHistory
import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.redis.connection.Message
import org.springframework.data.redis.connection.MessageListener
import org.springframework.data.redis.core.RedisTemplate
import org.springframework.stereotype.Service
import java.time.Instant
import java.time.temporal.ChronoUnit

@Service
class TaskPersistenceService(
    private val mongoTemplate: MongoTemplate,
    private val redisTemplate: RedisTemplate<String, String>,
    private val objectMapper: ObjectMapper
) : MessageListener {

    private val logger = getLogger(this)

    init {
        // a connection of its own, kept open: the subscription ends when its connection is released
        redisTemplate.requiredConnectionFactory.connection.subscribe(this, "scrape:task:status".toByteArray())
    }

    override fun onMessage(message: Message, pattern: ByteArray?) {
        try {
            val taskMessage = objectMapper.readValue(message.body, RedisTaskQueueService.TaskStatusMessage::class.java)
            // A missing key or unreadable JSON yields null, and the message is dropped without
            // saving anything.
            val task = getTaskFromRedis(taskMessage.taskId) ?: return

            when {
                // Both ChronoUnit counts truncate. A task created 50 hours ago gives 50 hours,
                // over 48, then 2 days, within 30, so it goes to the monthly collection; a task 40
                // days old goes to the full history.
                ChronoUnit.HOURS.between(task.createdAt, Instant.now()) <= 48 -> {
                    mongoTemplate.save(ScrapeTask48HourHistory(task))
                }
                ChronoUnit.DAYS.between(task.createdAt, Instant.now()) <= 30 -> {
                    mongoTemplate.save(ScrapeTaskMonthlyHistory(task))
                }
                else -> {
                    mongoTemplate.save(ScrapeTaskHistory(task))
                }
            }
        } catch (e: Exception) {
            logger.error("Failed to process task status message", e)
        }
    }

    private fun getTaskFromRedis(taskId: String): ScrapeTask? {
        return try {
            // Task JSON is stored under "scrape:task:" followed by the id carried in the message.
            val taskKey = "scrape:task:$taskId"
            val taskJson = redisTemplate.opsForValue().get(taskKey)
            if (taskJson != null) {
                objectMapper.readValue(taskJson, ScrapeTask::class.java)
            } else null
        } catch (e: Exception) {
            logger.error("Failed to get task from Redis", e)
            null
        }
    }

    /**
     * Uses the same age routing as onMessage and writes to one collection only; errors are logged
     * and not rethrown.
     */
    fun persistTask(task: ScrapeTask) {
        try {
            when {
                ChronoUnit.HOURS.between(task.createdAt, Instant.now()) <= 48 -> {
                    mongoTemplate.save(ScrapeTask48HourHistory(task))
                }
                ChronoUnit.DAYS.between(task.createdAt, Instant.now()) <= 30 -> {
                    mongoTemplate.save(ScrapeTaskMonthlyHistory(task))
                }
                else -> {
                    mongoTemplate.save(ScrapeTaskHistory(task))
                }
            }
        } catch (e: Exception) {
            logger.error("Failed to persist task", e)
        }
    }
}
