/*
 * Formats the collectors as an aligned text table: one header row, then one row per collector in
 * their sorted order, each cell padded to its column's widest cell.
 */
package ai.torrovo.pulsar.skeleton.common.collect

import ai.torrovo.pulsar.common.collect.collector.PriorityDataCollector

/**
 * A text table of data collectors, one row each, highest priority (smallest value) first.
 */
class PriorityDataCollectorsTableFormatter(
    private val collectors: Collection<PriorityDataCollector>
) {
    override fun toString(): String {
        val header = listOf("Name", "Priority", "Size", "EstSize", "Collects", "Collected")
        val rows = collectors.sorted().map {
            listOf(it.name, it.priority.toString(), it.size.toString(), it.estimatedSize.toString(),
                it.collectCount.toString(), it.collectedCount.toString())
        }
        // Each column is as wide as its longest cell, header included; e.g. "Size" (4) over a size
        // of 12345 (5) gives 5.
        val widths = header.indices.map { i -> (rows.map { it[i].length } + header[i].length).max() }
        // trimEnd drops the padding after the last cell, so lines carry no trailing blanks.
        return (listOf(header) + rows).joinToString("\n") { row ->
            row.mapIndexed { i, cell -> cell.padEnd(widths[i]) }.joinToString("  ").trimEnd()
        }
    }
}
