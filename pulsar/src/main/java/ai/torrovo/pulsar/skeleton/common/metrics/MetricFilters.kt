package ai.torrovo.pulsar.skeleton.common.metrics

import com.codahale.metrics.MetricFilter

object MetricFilters {
    /** Passes the metrics whose name does not contain [text]. */
    fun notContains(text: String): MetricFilter = MetricFilter { name, _ -> !name.contains(text) }
}
