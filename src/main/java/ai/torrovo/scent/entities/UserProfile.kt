package ai.torrovo.scent.entities

import java.time.Instant

/**
 * What a user tells about itself, and its visit counters; kept inside the user's document.
 */
data class UserProfile(
    var displayName: String? = null,
    var visitCounter: UserVisitCounter = UserVisitCounter(),
    /** when the user was last refused for too many visits; cleared once the counters reset */
    var deniedAt: Instant? = null,
)

/**
 * The user's visits in the last minute, ten minutes, hour and day, and the limits of each; the service
 * resets a window once the clock has passed into the next one since the last counted visit.
 */
data class UserVisitCounter(
    var maxVisitsPMinute: Int = 60,
    var maxVisitsPTenMinutes: Int = 200,
    var maxVisitsPHour: Int = 200,
    var maxVisitsPDay: Int = 1000,
    var visitsLastMinute: Int = 0,
    var visitsLastTenMinutes: Int = 0,
    var visitsLastHour: Int = 0,
    var visitsLastDay: Int = 0,
    var modifiedAt: Instant = Instant.now(),
)
