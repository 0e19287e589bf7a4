package ai.torrovo.pulsar.common.math

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics

/**
 * Tukey's inner fences: (Q1 - 1.5 IQR, Q3 + 1.5 IQR). Values outside them are mild outliers.
 * */
fun DescriptiveStatistics.getOutlierInnerFence(): Pair<Double, Double> {
    val q1 = getPercentile(25.0)
    val q3 = getPercentile(75.0)
    val iqr = q3 - q1
    return (q1 - 1.5 * iqr) to (q3 + 1.5 * iqr)
}
