/*
 * A NotAuthorizedException subtype whose own annotation sets 401 with the fixed reason "Visit
 * limit", which Spring sends instead of the message.
 */
package ai.torrovo.scent.rest.api.common

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(value = HttpStatus.UNAUTHORIZED, reason = "Visit limit")
open class VisitLimitException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    NotAuthorizedException(message, cause)
