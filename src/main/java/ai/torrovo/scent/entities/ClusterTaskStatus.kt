package ai.torrovo.scent.entities

import com.fasterxml.jackson.annotation.JsonIgnore
import java.time.Duration

/**
 * How a clustering task ran: what went in, how long it took and what came out.
 * */
data class ClusterTaskStatus(
    var name: String = "",
    var numPoints: Int = 0,
    var numSeeds: Int = 0,
    var numClusters: Int = 0,
    var numLonelyPoints: Int = 0,
    var numEpochs: Int = 0,
    var converged: Boolean = false,
    var time: Duration = Duration.ZERO
) {
    companion object {
        @Transient
        @JsonIgnore
        val EMPTY = ClusterTaskStatus()
    }
}
