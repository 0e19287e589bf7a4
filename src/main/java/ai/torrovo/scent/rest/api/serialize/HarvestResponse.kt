/*
 * Carries a harvest job's status code, page counts, optional result group and completion flag as a
 * serializable response.
 */
package ai.torrovo.scent.rest.api.serialize

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.scent.entities.PageTableGroupWritable

data class HarvestResponse(
        var statusCode: Int = ResourceStatus.SC_NO_CONTENT,
        var uuid: String? = null,
        var nTotalPages: Int = 0,
        var nSuccessPages: Int = 0,
        var nFailedPages: Int = 0,
        var result: PageTableGroupWritable? = null,
        var isDone: Boolean = false
) {
    /**
     * Set once at construction from the constructor's statusCode, so assigning statusCode later
     * leaves this text unchanged.
     */
    val status: String = ResourceStatus.getStatusText(statusCode)
}
