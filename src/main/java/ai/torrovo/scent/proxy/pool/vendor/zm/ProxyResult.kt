/*
 * Response wrapper listing proxy entries; the defaults give an unsuccessful, empty result.
 */
package ai.torrovo.scent.proxy.pool.vendor.zm

internal class ProxyResult(
    val code: Int = 0,
    val msg: String = "0",
    val success: Boolean = false,
    val data: List<ProxyItem> = listOf()
)
