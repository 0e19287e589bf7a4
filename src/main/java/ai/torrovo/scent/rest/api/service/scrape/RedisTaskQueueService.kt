package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.data.redis.core.RedisTemplate
import org.springframework.stereotype.Service
import java.time.Duration
import java.time.Instant

@Service
class RedisTaskQueueService(
    private val redisTemplate: RedisTemplate<String, String>,
    private val objectMapper: ObjectMapper
) {
    /**
     * Task status change message for Redis Pub/Sub
     */
    data class TaskStatusMessage(
        val taskId: String,
        val statusCode: Int,
        val updatedAt: Instant
    )
    
    private val logger = getLogger(this)
    
    companion object {
        private const val TASK_KEY_PREFIX = "scrape:task:"
        private const val QUEUE_KEY_PREFIX = "scrape:queue:"
        private const val TASK_EXPIRE_DAYS = 7L
        private const val TASK_STATUS_CHANNEL = "scrape:task:status"
    }
    
    /**
     * Add a task to the queue based on task priority
     */
    fun add(task: ScrapeTask) {
        // Throws before any write, so a task without an id leaves nothing in Redis.
        val taskId = requireNotNull(task.id)
        val priority = parsePriority(task.priority)
        
        val taskKey = "$TASK_KEY_PREFIX${task.id}"
        // Priorities that Priority13 does not recognize land in the LOWEST queue.
        val queueKey = "$QUEUE_KEY_PREFIX${priority.name}"
        
        // Store task data
        val taskJson = objectMapper.writeValueAsString(task)
        // Task data expires after seven days but the queue entry has no expiry, so queued ids can
        // outlive their data.
        redisTemplate.opsForValue().set(taskKey, taskJson, Duration.ofDays(TASK_EXPIRE_DAYS))
        
        // Add to appropriate queue
        redisTemplate.opsForZSet().add(queueKey, taskId, task.createdAt.toEpochMilli().toDouble())
        
        // Publish task status change event
        publishTaskStatusChange(task)
    }
    
    /**
     * Update task status in Redis and publish status change
     */
    fun updateTaskStatus(task: ScrapeTask) {
        val taskKey = "$TASK_KEY_PREFIX${task.id}"
        
        // Update task data
        val taskJson = objectMapper.writeValueAsString(task)
        redisTemplate.opsForValue().set(taskKey, taskJson, Duration.ofDays(TASK_EXPIRE_DAYS))
        
        // Publish status change
        publishTaskStatusChange(task)
    }
    
    /**
     * Publish task status change to Redis Pub/Sub
     */
    private fun publishTaskStatusChange(task: ScrapeTask) {
        // Publishing errors are logged and swallowed; the task data already written stays in
        // place.
        try {
            val message = objectMapper.writeValueAsString(
                TaskStatusMessage(
                    taskId = task.id!!,
                    statusCode = task.statusCode,
                    updatedAt = Instant.now()
                )
            )
            redisTemplate.convertAndSend(TASK_STATUS_CHANNEL, message)
        } catch (e: Exception) {
            logger.error("Failed to publish task status change", e)
        }
    }

    /**
     * Add multiple tasks to the queue
     */
    fun addAll(tasks: List<ScrapeTask>) {
        // Each task is written separately; a failure partway leaves earlier tasks queued.
        tasks.forEach { add(it) }
    }
    /**
     * Get task by ID
     */
    fun get(id: String): ScrapeTask? {
        val taskKey = "$TASK_KEY_PREFIX$id"
        val taskJson = redisTemplate.opsForValue().get(taskKey) ?: return null

        return objectMapper.readValue(taskJson, ScrapeTask::class.java)
    }

    /**
     * Get count of tasks with the specified priority
     */
    fun count(priority: Priority13): Long {
        val queueKey = "$QUEUE_KEY_PREFIX${priority.name}"
        // A null size is treated as zero.
        return redisTemplate.opsForZSet().size(queueKey) ?: 0
    }

    /**
     * 获取指定优先级任务的估计数量
     * 
     * @param priority 优先级
     * @return 任务数量
     */
    fun estimatedCount(priority: Priority13): Long {
        return count(priority)
    }

    /**
     * 获取所有队列中的估计任务数量
     * 
     * @return 任务数量
     */
    fun estimatedCount(): Long {
        // One round trip per level, so the total is not a consistent snapshot.
        return Priority13.entries.sumOf { count(it) }
    }
    /**
     * 估计指定优先级任务的入队位置
     * 
     * @param priority 优先级
     * @return 优先级不高于指定优先级的所有队列中的任务数量之和
     */
    fun estimatedEnqueueOrder(priority: Priority13): Long {
        // Counts every queue at or before this priority in enum order, which is the order takeTopN
        // serves them.
        return Priority13.entries.filter { it <= priority }.sumOf { count(it) }
    }

    /**
     * 清空所有任务
     */
    fun deleteAll() {
        // The task pattern cannot match queue keys, which use a different prefix; those are
        // cleared below.
        val pattern = "$TASK_KEY_PREFIX*"
        val keys = redisTemplate.keys(pattern)
        if (keys.isNotEmpty()) {
            redisTemplate.delete(keys)
        }
        
        // 同时清空所有队列
        val queuePattern = "$QUEUE_KEY_PREFIX*"
        val queueKeys = redisTemplate.keys(queuePattern)
        if (queueKeys.isNotEmpty()) {
            redisTemplate.delete(queueKeys)
        }
    }
    
    /**
     * Take top N tasks from Redis (respecting priority)
     */
    fun takeTopN(n: Int): List<ScrapeTask> {
        val mergedTasks = mutableListOf<ScrapeTask>()
        
        // Iterate through priority levels in enum order
        for (priority in Priority13.entries) {
            // Only take as many as are still missing, taken tasks are removed from Redis
            val tasks = takeTopN(priority, n - mergedTasks.size)
            if (tasks.isNotEmpty()) {
                mergedTasks.addAll(tasks)
                if (mergedTasks.size >= n) {
                    return mergedTasks.take(n)
                }
            }
        }
        
        return mergedTasks
    }
    
    /**
     * Take top N tasks with specific priority from Redis and remove them
     */
    fun takeTopN(priority: Priority13, n: Int): List<ScrapeTask> {
        val queueKey = "$QUEUE_KEY_PREFIX${priority.name}"
        
        if (n <= 0) return emptyList()
        
        // Get task IDs with the lowest scores (oldest tasks)
        val taskIds = redisTemplate.opsForZSet().range(queueKey, 0, n - 1L)
            ?: return emptyList()
        // Only ids this call removes from the queue are taken, so each task goes to one caller.
        val claimedIds = taskIds.filter { (redisTemplate.opsForZSet().remove(queueKey, it) ?: 0L) > 0L }
        
        // Ids whose data has expired are skipped, so fewer than n tasks may come back.
        val tasks = claimedIds.mapNotNull { taskId ->
            val taskKey = "$TASK_KEY_PREFIX$taskId"
            val taskJson = redisTemplate.opsForValue().get(taskKey)
            if (taskJson != null) {
                objectMapper.readValue(taskJson, ScrapeTask::class.java)
            } else {
                null
            }
        }
        
        // Remove them from Redis
        claimedIds.forEach { taskId ->
            redisTemplate.opsForZSet().remove(queueKey, taskId)
            // Deleting the data too means get(id) returns null once a task has been taken.
            redisTemplate.delete("$TASK_KEY_PREFIX$taskId")
        }
        
        return tasks
    }
    
    /**
     * Get top N tasks without removing them
     */
    fun getTopN(priority: Priority13, n: Int): List<ScrapeTask> {
        val queueKey = "$QUEUE_KEY_PREFIX${priority.name}"
        
        if (n <= 0) return emptyList()
        
        val taskIds = redisTemplate.opsForZSet().range(queueKey, 0, n - 1L)
            ?: return emptyList()
        
        return taskIds.mapNotNull { taskId ->
            val taskKey = "$TASK_KEY_PREFIX$taskId"
            val taskJson = redisTemplate.opsForValue().get(taskKey)
            if (taskJson != null) {
                objectMapper.readValue(taskJson, ScrapeTask::class.java)
            } else {
                null
            }
        }
    }

    /**
     * Parse priority value to Priority13 enum, falling back to LOWEST
     */
    private fun parsePriority(priority: Int): Priority13 {
        return Priority13.valueOfOrNull(priority) ?: Priority13.LOWEST
    }
}
