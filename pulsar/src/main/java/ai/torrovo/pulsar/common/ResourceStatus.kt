package ai.torrovo.pulsar.common

/**
 * Status codes of a resource (an async task, a scrape result), with the HTTP codes' meanings.
 */
object ResourceStatus {
    const val SC_OK = 200
    const val SC_ACCEPTED = 202
    const val SC_NO_CONTENT = 204
    const val SC_NOT_FOUND = 404

    /** The reason phrase of the code, e.g. "Accepted" for 202; "Unknown" for a code it does not know. */
    fun getStatusText(code: Int): String {
        return org.springframework.http.HttpStatus.resolve(code)?.reasonPhrase ?: "Unknown"
    }
}
