/*
 * Holds optional schedule settings as strings, mutable and null by default.
 */
package ai.torrovo.scent.agents

data class ScheduleProperties(
    var startTime: String? = null,
    var fixedDelay: String? = null,
    var cron: String? = null,

    var deadline: String? = null
)
