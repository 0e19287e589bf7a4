package ai.torrovo.scent.common

object Auth {
    /** The token of tasks the program starts itself, not a client. */
    const val SYSTEM_AUTH = "scent-system-auth"

    private val TOKEN = "[A-Za-z0-9_-]{8,64}".toRegex()

    /** Whether the token is well formed: 8 to 64 letters, digits, '-' or '_'. */
    fun check(authToken: String?): Boolean = authToken != null && TOKEN.matches(authToken)
}
