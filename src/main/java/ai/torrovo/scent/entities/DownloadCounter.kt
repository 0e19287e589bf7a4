/*
 * Keeps the last page number, size, sort and modification time, with zero and epoch defaults.
 */
package ai.torrovo.scent.entities

import java.time.Instant

data class DownloadCounter(
        var lastPageNumber: Int = 0,
        var lastPageSize: Int = 0,
        var lastSort: Int = 0,
        var modifiedAt: Instant = Instant.EPOCH,
)
