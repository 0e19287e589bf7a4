/*
 * Keys a representation string at an integer location, carrying tf and df counts that take no part
 * in ordering.
 */
package ai.torrovo.scent.analysis.corpus

data class RegionalTile(
        var location: Int,
        var representation: String,
        var tf: Double = 1.0,
        var df: Double = 1.0
) : Comparable<RegionalTile> {
    override fun compareTo(other: RegionalTile): Int {
        // Orders by representation first, then location.
        var r = representation.compareTo(other.representation)
        if (r == 0) r = location.compareTo(other.location)
        return r
    }

    override fun toString(): String {
        return "$location $representation ${String.format("(%6.2f, %6.2f)", tf, df)}"
    }
}
