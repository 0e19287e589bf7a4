/*
 * Bundles a named collector's priority with collect counters and actual and estimated sizes, each
 * defaulting to zero.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.Priority13

data class DataCollectorDatum(
        var name: String,
        var priority: Priority13,
        var collectCount: Int = 0,
        var collectedCount: Int = 0,
        var size: Int = 0,
        var estimatedSize: Int = 0,
        var estimatedExternalSize: Int = 0) {

}
