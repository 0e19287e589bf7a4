/*
 * Enforces per-token request rate limits and stores visitor records through UserRepository. Each
 * checkAuth overload resolves a token, then loads or creates the User keyed by it. Unless the
 * token is in the unlimited set, checkAuth(User) then runs. That method zeroes counters for time
 * windows that have rolled over, counts the current visit, and compares the counts with the user's
 * per-window maxima. It then either throws VisitLimitException or stamps modifiedAt and saves.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.scent.boot.autoconfigure.persist.UserRepository
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV2
import ai.torrovo.scent.entities.User
import ai.torrovo.scent.rest.api.common.VisitLimitException
import java.time.Duration
import java.time.Instant
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

@Service
class UserService(
    private val userRepository: UserRepository,
) {
    companion object {
        const val USER_LOCK_ID = "vDkSr37rM7fvAPRJ"
        const val STORE_ID = "distributeLock"

        /**
         * Read once when the companion is initialized; blank lines and lines starting with # are
         * dropped.
         */
        private val unlimitedTokensV1 = ResourceLoader.readAllLines("auth/v1/unlimited-tokens.txt")
            .filterNot { it.isBlank() || it.startsWith("#") }
        private val unlimitedTokensV2 = ResourceLoader.readAllLines("auth/v2/unlimited-tokens.txt")
            .filterNot { it.isBlank() || it.startsWith("#") }
        /**
         * Tokens from both files merge into one set, so a token listed in either file bypasses the
         * limits.
         */
        private val unlimitedTokens = (unlimitedTokensV1 + unlimitedTokensV2).toSortedSet()

        class Metrics {
            private val registry = MetricsSystem.getDefaultMetricRegistry()

            // Counts every denial; the four counters below each count only denials caused by their
            // own window.
            val banned = registry.counter(this, "banned")
            val banned1Minute = registry.counter(this, "banned1Minute")
            val banned10Minute = registry.counter(this, "banned10Minute")
            val banned1Hour = registry.counter(this, "banned1Hour")
            val banned1Day = registry.counter(this, "banned1Day")
        }
    }

    private val metrics = Metrics()

    fun getUser(id: String, remoteAddr: String): User {
        return loadOrCreate(id, remoteAddr)
    }

    fun checkAuth(request: ScrapeRequestV1) {
        val authToken = request.authToken ?: throw IllegalArgumentException("Auth token is required")
        checkTokenAuth(authToken, authToken)
    }

    fun checkAuth(request: ScrapeRequestV2) {
        val authToken = request.authToken ?: throw IllegalArgumentException("Auth token is required")
        checkTokenAuth(authToken, authToken)
    }

    /**
     * A null remoteAddr, or one beginning with 127, ends the check without loading a user.
     */
    fun checkAuth(authToken: String?, remoteAddr: String?) {
        authToken ?: throw IllegalArgumentException("Auth token is required")
        remoteAddr ?: return

        // requests from local addresses are not checked
        if (remoteAddr.startsWith("127")) return

        checkTokenAuth(authToken, remoteAddr)
    }

    /**
     * The user is loaded or created before the unlimited check, so unlimited tokens still get a
     * stored User, but their visit counters are never updated here.
     */
    private fun checkTokenAuth(authToken: String, remoteAddr: String) {
        val user = loadOrCreate(authToken, remoteAddr)

        if (unlimitedTokens.contains(authToken)) {
            return
        }

        checkAuth(user)
    }

    /**
     * Load a user or create one if he is a new user.
     * A user is create when received a server request.
     * The user is identified by his authToken
     * */
    private fun loadOrCreate(id: String, remoteAddr: String): User {
        var user = userRepository.findByIdOrNull(id)
        if (user == null) {
            user = User(id, remoteAddr)
            // Saved at once, so the record exists even if the later rate check throws before its
            // own save.
            userRepository.save(user)
        }

        return user
    }

    /**
     * If a user request a page, [checkAuth] will be called. It check request rate rules.
     * 1. User should not request too many pages in short time
     * 2. User should not request too many pages in an hour
     * 3. User should not request too many pages in a day
     * 4. User can be suspected if exceed the limits.
     * */
    fun checkAuth(user: User) {
        val counter = user.profile.visitCounter
        // Reset must come before updateUserVisits, or the current visit would be added to an
        // expired window and then erased.
        resetVisitCountersIfNecessary(user)

        var maxVisitsPMinutes = counter.maxVisitsPMinute
        var maxVisitsPTenMinutes = counter.maxVisitsPTenMinutes
        var maxVisitsPHour = counter.maxVisitsPHour
        var maxVisitsPDay = counter.maxVisitsPDay

        if (unlimitedTokens.contains(user.id)) {
            maxVisitsPMinutes = Int.MAX_VALUE
            maxVisitsPTenMinutes = Int.MAX_VALUE
            maxVisitsPHour = Int.MAX_VALUE
            maxVisitsPDay = Int.MAX_VALUE
        }

        // Counting happens before comparing, so with maxVisitsPMinute = 10 the eleventh request in
        // one minute makes visitsLastMinute 11 and is denied.
        updateUserVisits(user)

        // Windows are tested from shortest to longest, and the first one over its limit decides,
        // so only that window's metric is incremented.
        val denied = when {
            counter.visitsLastMinute > maxVisitsPMinutes -> {
                metrics.banned1Minute.inc()
                true
            }
            counter.visitsLastTenMinutes > maxVisitsPTenMinutes -> {
                metrics.banned10Minute.inc()
                true
            }
            counter.visitsLastHour > maxVisitsPHour -> {
                metrics.banned1Hour.inc()
                true
            }
            counter.visitsLastDay > maxVisitsPDay -> {
                metrics.banned1Day.inc()
                true
            }
            else -> false
        }

        if (denied) {
            metrics.banned.inc()
            val json = prettyPulsarObjectMapper().writeValueAsString(counter)
            // Throwing skips the save below, so modifiedAt keeps its earlier value.
            throw VisitLimitException("Blocked temporary, block rules: \n$json")
        }

        counter.modifiedAt = Instant.now()

        userRepository.save(user)
    }

    private fun resetVisitCountersIfNecessary(user: User) {
        val counter = user.profile.visitCounter
        val modifiedAt = counter.modifiedAt
        val now = Instant.now()
        // Windows are fixed buckets counted from the epoch, not sliding ones. With modifiedAt at
        // 10:59:50 and now at 11:00:05 UTC, the hour bucket changes but the day bucket does not.
        // Hour, ten-minute and minute counts reset, and the day count is kept.
        fun crossed(window: Duration) = modifiedAt.epochSecond / window.seconds != now.epochSecond / window.seconds

        var unblocked = false
        // Branches go from the longest window down, and each also clears every shorter counter,
        // since crossing a longer boundary crosses the shorter ones too.
        if (crossed(Duration.ofDays(1))) {
            counter.visitsLastDay = 0
            counter.visitsLastHour = 0
            counter.visitsLastTenMinutes = 0
            counter.visitsLastMinute = 0
            unblocked = true
        } else if (crossed(Duration.ofHours(1))) {
            counter.visitsLastHour = 0
            counter.visitsLastTenMinutes = 0
            counter.visitsLastMinute = 0
            unblocked = true
        } else if (crossed(Duration.ofMinutes(10))) {
            counter.visitsLastTenMinutes = 0
            counter.visitsLastMinute = 0
            unblocked = true
        } else if (crossed(Duration.ofMinutes(1))) {
            counter.visitsLastMinute = 0
            unblocked = true
        }

        if (unblocked) {
            user.profile.deniedAt = null
        }
    }

    private fun updateUserVisits(user: User) {
        val counter = user.profile.visitCounter

        counter.visitsLastMinute += 1
        counter.visitsLastMinute
        counter.visitsLastTenMinutes += 1
        counter.visitsLastTenMinutes
        counter.visitsLastHour += 1
        counter.visitsLastHour
        counter.visitsLastDay += 1
        counter.visitsLastDay
    }

    fun save(user: User): User = userRepository.save(user)
}
