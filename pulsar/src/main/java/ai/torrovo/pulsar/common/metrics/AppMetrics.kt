package ai.torrovo.pulsar.common.metrics

import ai.torrovo.pulsar.skeleton.common.metrics.AppMetricRegistry
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import com.codahale.metrics.Gauge

/**
 * The JVM's own figures as gauges in the metric registry: heap used and max (bytes) and live threads.
 */
class AppMetrics(val registry: AppMetricRegistry = MetricsSystem.defaultMetricRegistry) {
    init {
        val runtime = Runtime.getRuntime()
        registry.gauge(registry.name(this, "heapUsed")) { Gauge { runtime.totalMemory() - runtime.freeMemory() } }
        registry.gauge(registry.name(this, "heapMax")) { Gauge { runtime.maxMemory() } }
        registry.gauge(registry.name(this, "threads")) { Gauge { Thread.activeCount() } }
    }
}
