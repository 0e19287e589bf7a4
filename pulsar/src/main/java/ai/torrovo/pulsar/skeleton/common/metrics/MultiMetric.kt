package ai.torrovo.pulsar.skeleton.common.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Meter

/** A counter (the total) and a meter (the rates) updated together. */
class MultiMetric(val counter: Counter, val meter: Meter) {
    val count get() = counter.count

    fun mark() = inc(1L)

    fun inc(n: Int) = inc(n.toLong())

    fun inc(n: Long) {
        counter.inc(n)
        meter.mark(n)
    }

    override fun toString() = "$count (${"%.2f".format(meter.oneMinuteRate)}/s)"
}
