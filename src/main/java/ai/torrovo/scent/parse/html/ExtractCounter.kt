/*
 * Names the extraction counters. The companion's init registers the enum with the default metric
 * registry, gauges included, once when the enum class is first loaded.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.skeleton.common.metrics.AppMetricRegistry
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem

enum class ExtractCounter {
    xCheck, xFitPages,
    xLoaded,
    xNullContent, xSmall,
    xFewFields,
    xLinks, xLinks1, xLinks2, xLinks3,
    xSearch, xSearch1, xSearch2, xSearch3,
    ;

    companion object {
        private val registry: AppMetricRegistry = MetricsSystem.getDefaultMetricRegistry()

        init {
            registry.register(ExtractCounter::class, withGauges = true)
        }
    }
}
