/*
 * Pairs a task status with its page table group; EMPTY joins both types' empty values and is
 * skipped by JSON.
 */
package ai.torrovo.scent.entities

import com.fasterxml.jackson.annotation.JsonIgnore

data class HarvestResult(
        val status: HarvestTaskStatus,
        val tableGroup: PageTableGroup
) {
    companion object {
        @Transient
        @JsonIgnore
        val EMPTY = HarvestResult(HarvestTaskStatus.EMPTY, PageTableGroup.EMPTY)
    }
}
