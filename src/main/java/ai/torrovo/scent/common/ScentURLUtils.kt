package ai.torrovo.scent.common

object ScentURLUtils {
    /** "http://host:port/contextPath/path", with single slashes between the parts whatever the parts hold. */
    fun buildServerUrl(host: String, port: Int, contextPath: String, path: String): String {
        val parts = listOf(contextPath, path).map { it.trim('/') }.filter { it.isNotEmpty() }
        return "http://$host:$port/" + parts.joinToString("/")
    }
}
