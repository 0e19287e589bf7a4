package ai.torrovo.scent.rest.api.service.billing

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.rest.api.common.BillingException
import org.slf4j.Logger
import org.springframework.data.redis.core.RedisTemplate
import org.springframework.stereotype.Service
import java.time.Duration
import java.time.Instant

/**
 * Service for managing billing and usage tracking in Redis.
 * Tracks request counts per authentication token.
 */
@Service
class BillingService(private val redisTemplate: RedisTemplate<String, String>) {
   private val logger: Logger = getLogger(this)

    companion object {
        private const val BILLING_KEY_PREFIX = "billing:"
        private const val DAILY_LIMIT = 1000
        private const val HOURLY_LIMIT = 200
        private const val MINUTE_LIMIT = 60
    }

    /**
     * Records a request and checks if the user has exceeded their limits.
     *
     * @param authToken The authentication token to track
     * @throws BillingException if the user has exceeded their limits
     */
    fun checkAndRecordUsage(authToken: String) {
        val now = Instant.now()
        // Windows are checked daily, then hourly, then minute; once one throws, the later counters
        // are not incremented for that request.
        val dailyKey = "${BILLING_KEY_PREFIX}daily:$authToken"
        val hourlyKey = "${BILLING_KEY_PREFIX}hourly:$authToken"
        val minuteKey = "${BILLING_KEY_PREFIX}minute:$authToken"

        // Check and update daily quota
        val dailyCount = incrementAndGet(dailyKey, now, Duration.ofDays(1))
        // Counters rise before the limit check, so rejected requests still count: the 1001st
        // request today throws and leaves the daily counter at 1001.
        if (dailyCount > DAILY_LIMIT) {
            throw BillingException("Daily API limit exceeded for token: $authToken")
        }

        // Check and update hourly quota
        val hourlyCount = incrementAndGet(hourlyKey, now, Duration.ofHours(1))
        if (hourlyCount > HOURLY_LIMIT) {
            throw BillingException("Hourly API limit exceeded for token: $authToken")
        }

        // Check and update minute quota
        val minuteCount = incrementAndGet(minuteKey, now, Duration.ofMinutes(1))
        if (minuteCount > MINUTE_LIMIT) {
            throw BillingException("Minute API limit exceeded for token: $authToken")
        }
    }

    /**
     * Gets the current usage statistics for a token.
     *
     * @param authToken The authentication token to query
     * @return The usage statistics for the token
     */
    fun getUsage(authToken: String): UsageStats {
        val now = Instant.now()
        val dailyKey = "${BILLING_KEY_PREFIX}daily:$authToken"
        val hourlyKey = "${BILLING_KEY_PREFIX}hourly:$authToken"
        val minuteKey = "${BILLING_KEY_PREFIX}minute:$authToken"
        val dailyCount = getCount(dailyKey)
        val hourlyCount = getCount(hourlyKey)
        val minuteCount = getCount(minuteKey)

        return UsageStats(
            dailyCount = dailyCount,
            hourlyCount = hourlyCount,
            minuteCount = minuteCount,
            dailyLimit = DAILY_LIMIT,
            hourlyLimit = HOURLY_LIMIT,
            minuteLimit = MINUTE_LIMIT,
            timestamp = now
        )
    }

    /**
     * Resets usage counters for a token.
     *
     * @param authToken The authentication token to reset
     */
    fun resetUsage(authToken: String) {
        val keys = listOf(
            "${BILLING_KEY_PREFIX}daily:$authToken",
            "${BILLING_KEY_PREFIX}hourly:$authToken",
            "${BILLING_KEY_PREFIX}minute:$authToken"
        )
        // Clears all three windows together; the next request starts each at a count of 1.
        redisTemplate.delete(keys)
    }

    /**
     * Increments the counter for a key and returns the new value.
     * Automatically sets the TTL if the key is new.
     */
    private fun incrementAndGet(key: String, now: Instant, ttl: Duration): Long {
        // A null result is treated as a first hit so the TTL is still set.
        val count = redisTemplate.opsForValue().increment(key) ?: 1L
        // Fixed window: the TTL is set only on the first hit, so later hits never extend it. A
        // first hit at 10:00:30 opens a minute window ending at 10:01:30.
        if (count == 1L) {
            redisTemplate.expire(key, ttl)
        }
        return count
    }

    /**
     * Gets the current count for a key, returns 0 if not found.
     */
    private fun getCount(key: String): Long {
        // Missing or non-numeric values read as 0; this read never creates or extends a key.
        return redisTemplate.opsForValue().get(key)?.toLongOrNull() ?: 0L
    }

    data class UsageStats(
        val dailyCount: Long,
        val hourlyCount: Long,
        val minuteCount: Long,
        val dailyLimit: Int,
        val hourlyLimit: Int,
        val minuteLimit: Int,
        val timestamp: Instant
    )
}
