package ai.torrovo.pulsar.persist

/**
 * The result of the last fetch of a page. The major code tells whether the fetch succeeded; the minor code is the
 * HTTP status code, or one of the codes below for failures that have no HTTP status.
 */
class ProtocolStatus(
    val majorCode: Int,
    val minorCode: Int,
    val args: Map<String, String> = mapOf()
) {
    val isNotFetched get() = majorCode == NOT_FETCHED
    val isSuccess get() = majorCode == SUCCESS
    val isFailed get() = majorCode == FAILED
    /** a failure that may go away if the page is fetched again */
    val isRetry get() = isFailed && minorCode in RETRY_CODES

    val majorName get() = MAJOR_NAMES[majorCode] ?: majorCode.toString()
    val minorName get() = getMinorName(minorCode)

    /** the form kept in the page store */
    fun toMap(): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["majorCode"] = majorCode.toString()
        map["minorCode"] = minorCode.toString()
        args.forEach { (k, v) -> map["arg.$k"] = v }
        return map
    }

    override fun toString(): String {
        val a = if (args.isEmpty()) "" else " " + args.entries.joinToString { "${it.key}=${it.value}" }
        return "$majorName/$minorName ($minorCode)$a"
    }

    companion object {
        const val NOT_FETCHED = 0
        const val SUCCESS = 1
        const val FAILED = 2

        /** minor codes that are not HTTP status codes */
        const val SC_NOT_FETCHED = 0
        const val SC_EXCEPTION = 1000
        const val SC_TIMEOUT = 1001
        const val SC_RETRY = 1002

        private val MAJOR_NAMES = mapOf(NOT_FETCHED to "NotFetched", SUCCESS to "Success", FAILED to "Failed")

        private val MINOR_NAMES = mapOf(
            SC_NOT_FETCHED to "NotFetched", SC_EXCEPTION to "Exception", SC_TIMEOUT to "Timeout", SC_RETRY to "Retry",
            200 to "OK", 201 to "Created", 202 to "Accepted", 204 to "NoContent",
            301 to "MovedPermanently", 302 to "Found", 304 to "NotModified",
            400 to "BadRequest", 401 to "Unauthorized", 403 to "Forbidden", 404 to "NotFound", 408 to "RequestTimeout",
            410 to "Gone", 412 to "PreconditionFailed", 417 to "ExpectationFailed", 429 to "TooManyRequests",
            500 to "InternalServerError", 502 to "BadGateway", 503 to "ServiceUnavailable", 504 to "GatewayTimeout"
        )

        private val RETRY_CODES = setOf(SC_EXCEPTION, SC_TIMEOUT, SC_RETRY, 408, 429, 500, 502, 503, 504)

        val STATUS_NOT_FETCHED = ProtocolStatus(NOT_FETCHED, SC_NOT_FETCHED)

        fun getMinorName(code: Int): String = MINOR_NAMES[code] ?: code.toString()

        /** the status of a fetch that got an HTTP response with [httpCode] */
        fun fromHttpCode(httpCode: Int): ProtocolStatus {
            return ProtocolStatus(if (httpCode in 200..299) SUCCESS else FAILED, httpCode)
        }

        fun failed(e: Throwable): ProtocolStatus {
            val code = if (e is java.net.http.HttpTimeoutException) SC_TIMEOUT else SC_EXCEPTION
            return ProtocolStatus(FAILED, code, mapOf("error" to (e.message ?: e.javaClass.simpleName)))
        }

        /** read the form kept in the page store */
        fun fromMap(map: Map<String, String>): ProtocolStatus {
            if (map.isEmpty()) return STATUS_NOT_FETCHED
            val args = map.filterKeys { it.startsWith("arg.") }.mapKeys { it.key.removePrefix("arg.") }
            return ProtocolStatus(map["majorCode"]?.toIntOrNull() ?: NOT_FETCHED, map["minorCode"]?.toIntOrNull() ?: 0, args)
        }
    }
}
