/*
 * Keeps a map entry only when its name lacks the sequence "._."; the metric value plays no part.
 */
package ai.torrovo.scent.rest.api.controller

import com.codahale.metrics.Metric

val SystemStatusControllerMetricsFilterLambda  = { entry: kotlin.collections.Map.Entry<String, Metric> ->
        val (name, metric) = entry
        !name.contains("._.")
    }
