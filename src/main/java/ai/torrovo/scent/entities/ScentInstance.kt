/*
 * Describes one running instance by host and addresses; role defaults to crawler.
 */
package ai.torrovo.scent.entities

data class ScentInstance(
    val hostname: String,
    val intranetIp: String,
    val internetIp: String,
    val role: String = "crawler"
)
