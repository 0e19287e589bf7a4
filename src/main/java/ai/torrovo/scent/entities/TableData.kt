/*
 * Holds per-table results in one mutable data class: query and path text, cluster counts, status
 * and metrics, micro and macro precision, recall and F1 scores, and recognized component pairs.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.ScoreVector
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Every field has a default, so TableData() gives zeros, empty strings and empty lists, with score
 * kept as the text of ScoreVector.ZERO.
 */
data class TableData(
    var isCombined: Boolean = false,
    var hyperPath: String = "",
    var xsql: String = "",
    var alignedTop: Int = 0,
    var name: String = "",
    var documentSize: Int = 0,
    val urls: MutableList<String> = mutableListOf(),
    var score: String = ScoreVector.ZERO.toString(),
    var numClusters: Int = 0,
    var numQualifiedClusters: Int = 0,
    var titleSuffix: String = "",
    var distortion: Double = 0.0,
    var dataTypeStatistics: DataTypeStatistics = DataTypeStatistics.EMPTY,
    var clusterTaskStatus: ClusterTaskStatus = ClusterTaskStatus.EMPTY,
    var clusterGroupMetrics: NodeClusterGroupMetrics = NodeClusterGroupMetrics.EMPTY,
    var microP: Double = 0.0,
    var microR: Double = 0.0,
    var microF1: Double = 0.0,
    var macroP: Double = 0.0,
    var macroR: Double = 0.0,
    var macroF1: Double = 0.0,
    var ff: Int = 0,
    var ffr: Double = 0.0,
    val recognizedComponents: MutableList<Pair<String, String>> = mutableListOf(),
) {
    companion object {
        /**
         * EMPTY is one all-default instance shared by every caller, annotated to be left out of
         * serialization.
         */
        @Transient
        @JsonIgnore
        val EMPTY = TableData()
    }
}
