/*
 * Holds per-category counts that all start at zero. Instances are merged by adding another
 * instance's counts into this one, field by field.
 */
package ai.torrovo.scent.entities

import com.fasterxml.jackson.annotation.JsonIgnore

import org.springframework.data.annotation.Id

data class DataTypeStatistics(
        var numNodes: Int = 0,
        var numLocallyConstants: Int = 0,
        var numConstants: Int = 0,
        var numBlanks: Int = 0,
        var numVariables: Int = 0,
        var numShortTexts: Int = 0,
        var numMediumTexts: Int = 0,
        var numTexts: Int = 0,
        var numImages: Int = 0,
        var numInts: Int = 0,
        var numFloats: Int = 0,
        var numNumbers: Int = 0,
        var numNumberLikes: Int = 0,
        var numMoneyLikes: Int = 0,
        var numLazy: Int = 0,
) {
    /**
     * Spring Data identifier. accumulate never touches it, so merged totals keep the receiver's
     * id.
     */
    @Id
    var id: String? = null

    /**
     * Changes only the receiver and leaves other as it is. Each counter gains the matching counter
     * from other; for example, numInts of 3 plus 4 gives 7.
     */
    fun accumulate(other: DataTypeStatistics) {
        numNodes += other.numNodes
        numLocallyConstants += other.numLocallyConstants
        numConstants += other.numConstants
        numBlanks += other.numBlanks
        numVariables += other.numVariables
        numShortTexts += other.numShortTexts
        numMediumTexts += other.numMediumTexts
        numTexts += other.numTexts
        numImages += other.numImages
        numInts += other.numInts
        numFloats += other.numFloats
        numNumbers += other.numNumbers
        numNumberLikes += other.numNumberLikes
        numMoneyLikes += other.numMoneyLikes
        numLazy += other.numLazy
    }

    companion object {
        /**
         * Shared all-zero instance, left out of JSON serialization by JsonIgnore.
         */
        @JsonIgnore
        @Transient
        val EMPTY = DataTypeStatistics()
    }
}
