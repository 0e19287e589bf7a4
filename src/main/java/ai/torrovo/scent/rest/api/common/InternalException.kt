/*
 * Spring reports it as 500; message and cause are optional, and Java callers get an overload for
 * each.
 */
package ai.torrovo.scent.rest.api.common

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
open class InternalException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
