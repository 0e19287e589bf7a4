package ai.torrovo.scent.proxy.server

/** Where a proxied request goes. */
data class RequestProto(val host: String, val port: Int, val ssl: Boolean)
