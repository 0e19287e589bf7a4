package ai.torrovo.pulsar.skeleton.common.metrics

import ai.torrovo.pulsar.common.prependReadableClassName
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.MetricRegistry
import kotlin.reflect.KClass

/**
 * The program's metrics; a metric's name is its owner's class name followed by the given names, e.g.
 * `JdbcCommitter.orders.affectedRows`.
 */
class AppMetricRegistry : MetricRegistry() {
    fun name(owner: Any, vararg names: String): String = prependReadableClassName(owner, names.joinToString("."))

    fun counter(owner: Any, vararg names: String): Counter = counter(name(owner, *names))

    fun multiMetric(owner: Any, vararg names: String): MultiMetric {
        val name = name(owner, *names)
        return MultiMetric(counter("$name.c"), meter("$name.m"))
    }

    /** A counter for each constant of the enum, `<Enum>.<constant>`, and if [withGauges] a gauge of its count, `<Enum>.<constant>.g`. */
    fun register(counterClass: KClass<out Enum<*>>, withGauges: Boolean = false) {
        counterClass.java.enumConstants.forEach { constant ->
            val name = "${counterClass.java.simpleName}.${constant.name}"
            val counter = counter(name)
            if (withGauges) {
                gauge("$name.g") { Gauge { counter.count } }
            }
        }
    }
}
