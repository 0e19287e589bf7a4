/*
 * Works out the client address of an HTTP request from proxy headers and the connection address.
 */
package ai.torrovo.scent.rest.api.common

import jakarta.servlet.http.HttpServletRequest

object Requests {
    private val IP_HEADER_NAMES = arrayOf(
        "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
        "HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED", "HTTP_X_CLUSTER_CLIENT_IP",
        "HTTP_CLIENT_IP", "HTTP_FORWARDED_FOR", "HTTP_FORWARDED", "HTTP_VIA",
        "REMOTE_ADDR"
    )

    fun getRemoteIP(request: HttpServletRequest?): String? {
        if (request == null) return "0.0.0.0"
        val ip = IP_HEADER_NAMES.mapNotNull { request.getHeader(it) }
            .asSequence()
            .filter { it.isNotEmpty() && !"unknown".equals(it, ignoreCase = true) }
            .map { it.split(",").first() }
            .joinToString()
        return request.remoteAddr.takeIf { ip.isBlank() } ?: "$ip, ${request.remoteAddr}"
    }
}
