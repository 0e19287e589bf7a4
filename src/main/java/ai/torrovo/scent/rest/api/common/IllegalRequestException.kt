/*
 * Signals bad client input; Spring answers 400, and it can still be caught as
 * IllegalArgumentException.
 */
package ai.torrovo.scent.rest.api.common

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.BAD_REQUEST)
open class IllegalRequestException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) :
    IllegalArgumentException(message, cause)
