/*
 * Stores table statistics for one component under a configured URL as a Spring Data entity.
 */
package ai.torrovo.scent.entities

import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate

data class HarvestTableInfo(
        var configuredUrl: String = "",
        var totalComponents: Int = 0,
        var totalNaturalComponents: Int = 0,
        var component: String = "",
        var tableName: String = "",
        var nRows: Int = 0,
        var nCols: Int = 0,
        var dataTypeStatistics: DataTypeStatistics? = null,
        var clusterTaskStatus: ClusterTaskStatus? = null,
        var clusterGroupMetrics: NodeClusterGroupMetrics? = null
) {
    /**
     * Body properties stay out of the data class equals, hashCode and toString; id stays null
     * until assigned.
     */
    @Id
    var id: String? = null

    /**
     * Defaults to construction time; auditing, if enabled, sets it on save.
     */
    @CreatedDate
    var createdAt: Instant = Instant.now()

    @LastModifiedDate
    var modifiedAt: Instant = Instant.now()
}
