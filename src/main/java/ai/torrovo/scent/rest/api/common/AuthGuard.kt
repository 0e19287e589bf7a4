/*
 * Constructing the guard performs the check, and a failure throws NotAuthorizedException, so
 * callers create it before serving a request.
 */
package ai.torrovo.scent.rest.api.common

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.scent.common.Auth

class AuthGuard(authToken: String?, remoteAddr: String? = null, admin: Boolean = false) {

    init {
        if (remoteAddr != null && remoteAddr != "127.0.0.1") {
            if (!Auth.check(authToken)) {
                throw NotAuthorizedException("Access denied. authToken: ${authToken}")
            }

            if (admin && authToken !in adminTokens) {
                throw NotAuthorizedException("Admin token required. authToken: ${authToken}")
            }
        }
    }

    companion object {
        /**
         * Loaded once, with the companion object.
         */
        val adminTokens: List<String> = ResourceLoader.readAllLines("auth/v2/admin-tokens.txt")
    }
}
