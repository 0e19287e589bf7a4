package ai.torrovo.scent.crawl

import ai.torrovo.pulsar.common.Priority13
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * A crawl task that runs again every [taskPeriod]: the periods are counted from the start of the day in [zoneId].
 * Pages fetched in the current period are fresh; a page loaded by the task expires after [expires].
 */
open class ResidentTask(
    val url: String,
    val name: String,
    val label: String = name,
    val priority: Priority13 = Priority13.NORMAL,
    val taskPeriod: Duration = Duration.ofDays(1),
    val expires: Duration = taskPeriod,
    val zoneId: ZoneId = ZoneId.systemDefault(),
    val moreArgs: String? = null,
) {
    /** the start of the current period */
    fun startTime(now: Instant = Instant.now()): Instant {
        val startOfDay = LocalDate.ofInstant(now, zoneId).atStartOfDay(zoneId).toInstant()
        val periods = Duration.between(startOfDay, now).toMillis() / taskPeriod.toMillis().coerceAtLeast(1)
        return startOfDay.plus(taskPeriod.multipliedBy(periods))
    }

    /** the end of the current period: urls of the task not fetched by then are dead */
    fun deadTime(now: Instant = Instant.now()): Instant = startTime(now).plus(taskPeriod)
}

/**
 * The load arguments of the urls of a run of the task, started at [taskTime] under [taskId].
 */
fun ResidentTask.createArgs(taskId: String, taskTime: Instant): String {
    return listOfNotNull(
        "-taskId $taskId", "-taskTime $taskTime", "-label $label", "-expires $expires", "-deadline ${deadTime(taskTime)}", moreArgs
    ).joinToString(" ")
}
