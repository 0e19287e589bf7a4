/*
 * Tests for the Kotlin DataFrame library. The first two tests turn the shared lists of feature
 * names into one-row frames and join them, either side by side or as named column groups. The
 * third runs a cleaning pipeline over a small flight table. Only the first test asserts anything;
 * the others just print their results.
 */
package ai.torrovo.scent.data

import kotlin.test.assertEquals
import org.jetbrains.kotlinx.dataframe.api.add
import org.jetbrains.kotlinx.dataframe.api.asColumnGroup
import org.jetbrains.kotlinx.dataframe.api.by
import org.jetbrains.kotlinx.dataframe.api.column
import org.jetbrains.kotlinx.dataframe.api.columnOf
import org.jetbrains.kotlinx.dataframe.api.convert
import org.jetbrains.kotlinx.dataframe.api.dataFrameOf
import org.jetbrains.kotlinx.dataframe.api.fill
import org.jetbrains.kotlinx.dataframe.api.fillNA
import org.jetbrains.kotlinx.dataframe.api.inward
import org.jetbrains.kotlinx.dataframe.api.into
import org.jetbrains.kotlinx.dataframe.api.parse
import org.jetbrains.kotlinx.dataframe.api.prev
import org.jetbrains.kotlinx.dataframe.api.print
import org.jetbrains.kotlinx.dataframe.api.split
import org.jetbrains.kotlinx.dataframe.api.toInt
import org.jetbrains.kotlinx.dataframe.api.update
import org.jetbrains.kotlinx.dataframe.api.with
import org.junit.jupiter.api.Test

class DataFrameTests {

    val numericFeaturesText = """top, left, width, height, char, txt_nd, img, a, sibling, child, dep, seq, txt_dns, pid, tag, nd_id, nd_cs, ft_sz, color, b_bolor, rtop, rleft, rrow, rcol, dist, simg, mimg, limg, aimg, saimg, maimg, laimg, char_max, char_ave, own_char, own_txt_nd, grant_child, descend, sep, rseq, txt_nd_c, vcc, vcv, avcc, avcv, hcc, hcv, ahcc, ahcv, txt_df, cap_df, tn_max_w, tn_ave_w, tn_max_h, tn_ave_h, a_max_w, a_ave_w, a_max_h, a_ave_h, img_max_w, img_ave_w, img_max_h, img_ave_h, tn_total_w, tn_total_h, a_total_w, a_total_h, img_total_w, img_total_h"""
    /**
     * Splitting on commas and trimming gives bare column names, so the text must keep one comma
     * between names.
     */
    val numericFeatures = numericFeaturesText.split(",").map { it.trim() }

    val textFeatures = """text, url, class, id""".split(",").map { it.trim() }

    @Test
    fun testDataFrameCreation() {
        // Gives one row in which every listed column holds 0.0; the next line does the same with
        // the string "txt".
        val numericDf = dataFrameOf(numericFeatures).fill(1, 0.0)
        val textDf = dataFrameOf(textFeatures).fill(1, "txt")
        val df = numericDf.add(textDf)
        df.print(borders = true, columnTypes = true, title = true)

        // The width equals the sum only because no numeric name repeats a text name.
        assertEquals(numericDf.columnsCount() + textDf.columnsCount(), df.columnsCount())

        // Wrapping each frame as a named group makes access two-level, group first and then
        // column, as the lines below do with "numeric_features" and "top".
        val numericGroup = numericDf.asColumnGroup("numeric_features")
        val textGroup = textDf.asColumnGroup("text_features")
        val df1 = dataFrameOf(numericGroup, textGroup)
        df1.print(borders = true, columnTypes = true, title = true)

        val row = df1[0]
        row.print()
        // Converts the single row back into a frame so it can be indexed by group and column and
        // printed.
        val rowDf = row.df()
        println(row["numeric_features"])

        rowDf["numeric_features"].print()
        rowDf["numeric_features"]["top"].print()
    }

    @Test
    fun testCreateDataframeFromColumnGroup() {
        val df1 = dataFrameOf(numericFeatures).fill(1, 0.0)
        val df2 = dataFrameOf(textFeatures).fill(1, "genius")

        val df11 = df1.asColumnGroup("numeric_features")
        val df22 = df2.asColumnGroup("text_features")

        val df = df11 + df22
        df.print(borders = true, columnTypes = true, title = true)
    }

    @Test
    fun testDataFrameClean() {
        val fromTo by columnOf("LoNDon_paris", "MAdrid_miLAN", "londON_StockhOlm", "Budapest_PaRis", "Brussels_londOn")
        // NaN marks a missing flight number. The first value must be present, because prev() has
        // no row before the first one.
        val flightNumber by columnOf(10045.0, Double.NaN, 10065.0, Double.NaN, 10085.0)
        val recentDelays by columnOf("23,47", null, "24, 43, 87", "13", "67, 32")
        val airline by columnOf("KLM(!)", "{Air France} (12)", "(British Airways. )", "12. Air France", "'Swiss Air'")

        val df = dataFrameOf(fromTo, flightNumber, recentDelays, airline)

        df.print()

        // These typed accessors name the two columns that the fromTo split writes into.
        val origin by column<String>()
        val destination by column<String>()

        // missing flight numbers are derived from the previous row
        val airports = df
            .fillNA { flightNumber }.with { prev()!!["flightNumber"] as Double + 10 }
            .convert { flightNumber }.toInt()
            .update { airline }.with { Regex("([a-zA-Z\\s]+)").find(it)?.value ?: "" }
            .split { fromTo }.by("_").into(origin, destination)
            .update { origin and destination }.with { it.lowercase().replaceFirstChar { c -> c.uppercase() } }
            .split { recentDelays }.inward { "delay$it" }
            .parse { recentDelays }
        // Traced through the pipeline: row two's flight number becomes 10045 + 10 = 10055, and row
        // four's becomes 10075. "LoNDon_paris" turns into "London" and "Paris", and "KLM(!)" keeps
        // "KLM". "24, 43, 87" splits into delay1 to delay3 inside the recentDelays group, and
        // parse then converts those values.
        airports.print()
    }
}
