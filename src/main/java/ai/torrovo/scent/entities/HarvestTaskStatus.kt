/*
 * Holds the state of one harvest task: token, URL, a status code starting at 204, anchor groups,
 * page counters by outcome, and the produced table infos. `id` is the persistence key, while
 * `uuid` is generated anew for each instance. Only constructor properties take part in data-class
 * equals, hashCode and copy, so `tableInfos`, `actualTask`, `remoteAddr` and both timestamps are
 * left out of them.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.ResourceStatus

import com.fasterxml.jackson.annotation.JsonIgnore

import java.time.Duration
import java.time.Instant
import java.util.UUID

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate

data class HarvestTaskStatus(
    // The server authentication token.
    var authToken: String = "",
    var configuredUrl: String = "",
    // 204, no content yet
    var statusCode: Int = ResourceStatus.SC_NO_CONTENT,
    var anchorGroup: AnchorGroupInfo? = null,
    var anchorGroups: MutableList<AnchorGroupInfo> = mutableListOf(),

    // total pages to process
    var nTotalPages: Int = 0,
    // successfully processed pages
    var nSuccessPages: Int = 0,
    // failed pages
    var nFailedPages: Int = 0,
    // canceled pages
    var nCanceledPages: Int = 0,
    var nRecoverableDocuments: Int = 0,
    var recoverableConfidence: Double = 0.0,

    var nTables: Int = 0,
    var nFields: Int = 0,
    /**
     * The persistent id
     * */
    @Id
    var id: String? = null,
    /**
     * The harvest task UUID
     * */
    var uuid: String = UUID.randomUUID().toString()
) {
    var tableInfos: MutableList<HarvestTableInfo> = mutableListOf()
    val statusText get() = ResourceStatus.getStatusText(statusCode)
    /**
     * Results are present as soon as any table info has been added, whatever `statusCode` says.
     */
    val hasResult get() = tableInfos.isNotEmpty()
    val idOrUnknown get() = id ?: "unknown"
    val idOrEmpty get() = id ?: ""

    var actualTask: HarvestTaskStatus? = null
    var remoteAddr: String? = null

    @CreatedDate
    var createdAt: Instant = Instant.now()

    @LastModifiedDate
    var modifiedAt: Instant = Instant.now()

    /**
     * True only once `expires` has fully elapsed since `modifiedAt`; e.g. modified 10 minutes ago
     * with a 5-minute duration returns true.
     */
    fun isExpired(expires: Duration): Boolean {
        return modifiedAt.plus(expires) < Instant.now()
    }

    companion object {
        /**
         * Built once and shared, so its `uuid` and timestamps stay fixed.
         */
        @Transient
        @JsonIgnore
        val EMPTY = HarvestTaskStatus()
    }
}
