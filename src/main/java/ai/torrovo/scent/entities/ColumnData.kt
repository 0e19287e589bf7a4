/*
 * Holds one column's record as a mutable data class: names and labels, path counts, length and
 * frequency figures, type flags, a prediction, and confusion-matrix counts with precision, recall
 * and F1. Every property has a default, so the class can also be built with no arguments.
 */
package ai.torrovo.scent.entities

import com.fasterxml.jackson.annotation.JsonIgnore

data class ColumnData(
    var cName: String = "",
    var display: String = "",
    var mlLabel: String = "",
    var hyperPath: String = "",
    var numPath: Int = 0,
    var path1: String = "",
    var path2: String = "",
    var numPath1: Int = 0,
    var numPath2: Int = 0,
    var aveLen: Double = 0.0,
    var minFreq: Double = 0.0,
    var numUri: Int = 0,
    var maxUrlFreq: Double = 0.0,
    var label: String = "",
    var prediction: String = "",
    var distortion: Double = 0.0,
    var isInt: Boolean = false,
    var isBigInt: Boolean = false,
    var isBoolean: Boolean = false,
    var isFloat: Boolean = false,
    var isTime: Boolean = false,
    var isDate: Boolean = false,
    var isTimestamp: Boolean = false,
    var isNumeric: Boolean = false,
    var isNumericLike: Boolean = false,
    var isMoneyLike: Boolean = false,
    var isLazy: Boolean = false,
    var tp: Int = 0,
    var fp: Int = 0,
    var fn: Int = 0,
    var tn: Int = 0,
    var precision: Double = 0.0,
    var recall: Double = 0.0,
    var f1: Double = 0.0
) {
    companion object {
        /**
         * EMPTY is one shared all-default instance, and its properties are var, so any change to
         * it is seen by every user of EMPTY.
         */
        @JsonIgnore
        @Transient
        val EMPTY = ColumnData()
    }
}
