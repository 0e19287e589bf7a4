package ai.torrovo.pulsar.skeleton.common.metrics

/**
 * The program's metric system: every part records into the one [defaultMetricRegistry]. The bean
 * gives the registry to those who are injected.
 */
class MetricsSystem {
    val registry: AppMetricRegistry get() = defaultMetricRegistry

    companion object {
        val defaultMetricRegistry: AppMetricRegistry = AppMetricRegistry()
            @JvmName("defaultRegistry") get

        /** Short for [defaultMetricRegistry]. */
        val reg: AppMetricRegistry get() = defaultMetricRegistry

        fun getDefaultMetricRegistry(): AppMetricRegistry = defaultMetricRegistry
    }
}
