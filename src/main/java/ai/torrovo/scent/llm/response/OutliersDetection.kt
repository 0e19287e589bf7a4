/*
 * Pairs a list of outlier strings with the analysis behind them.
 */
package ai.torrovo.scent.llm.response

data class OutliersDetection(
    var outliers: List<String>,
    var analysis: Analysis
)
