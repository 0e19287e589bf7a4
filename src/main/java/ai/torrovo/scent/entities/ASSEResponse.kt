/*
 * Wraps a status code, an optional uuid and a list of result rows as maps.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.ResourceStatus

data class ASSEResponse(var statusCode: Int = ResourceStatus.SC_NO_CONTENT, var uuid: String? = null, var result: List<Map<String, Any?>> = listOf()) {
    /**
     * Recomputed from statusCode on every read, so it tracks later changes to the code.
     */
    val status get() = ResourceStatus.getStatusText(statusCode)
}
