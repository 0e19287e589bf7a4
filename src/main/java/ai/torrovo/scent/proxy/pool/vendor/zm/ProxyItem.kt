/*
 * Plain holder for one proxy entry, with every field defaulting to empty or zero.
 */
package ai.torrovo.scent.proxy.pool.vendor.zm

internal class ProxyItem(
    val ip: String = "",
    val port: Int = 0,
    val expire_time: String = "",
    val city: String = "",
    val isp: String = "",
    val outip: String = ""
)
