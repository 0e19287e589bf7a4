/*
 * Mutable export options; format defaults to json, overwrite to false.
 */
package ai.torrovo.scent.agents

data class ExportProperties(
        var directory: String? = null,
        var format: String = "json",
        var overwrite: Boolean = false,
        var rollingPolicy: String? = null
)
