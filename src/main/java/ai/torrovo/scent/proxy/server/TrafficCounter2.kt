/*
 * Throttles writes for all channels sharing this Netty global handler and, after each check
 * interval, stores the process's read throughput and cumulative read bytes, plus bytes received by
 * all network interfaces since construction. Results go in volatile fields for other threads to
 * read, and a trace line appears only when machine-wide received bytes grew.
 */
package ai.torrovo.scent.proxy.server

import ai.torrovo.pulsar.common.Strings
import io.netty.handler.traffic.GlobalTrafficShapingHandler
import io.netty.handler.traffic.TrafficCounter
import io.netty.util.concurrent.EventExecutorGroup
import io.netty.util.internal.logging.InternalLogger
import io.netty.util.internal.logging.InternalLoggerFactory
import oshi.SystemInfo

/**
 * A read limit of 0 leaves reads unthrottled; writes are capped at writeLimit bytes per second, 12
 * KiB by default, checked every checkInterval milliseconds.
 */
open class TrafficCounter2(
    globalGroup: EventExecutorGroup,
    checkInterval: Long = 10_000L,
    writeLimit: Long = 1024L * 12,
): GlobalTrafficShapingHandler(globalGroup, writeLimit, 0, checkInterval) {

    private val log: InternalLogger = InternalLoggerFactory.getInstance(TrafficCounter::class.java)

    private val si = SystemInfo()

    @Volatile private var initialSystemBytesRecv = 0L
    @Volatile private var lastSystemBytesRecv = 0L

    @Volatile var readThroughput = 0L
    @Volatile var bytesRecv = 0L
    @Volatile var systemBytesRecv = 0L

    init {
        // Baseline of the bytes received by all network interfaces when this handler is created
        initialSystemBytesRecv = si.hardware.networkIFs.sumOf { it.bytesRecv }
    }

    override fun doAccounting(counter: TrafficCounter) {
        readThroughput = counter.lastReadThroughput()
        bytesRecv = counter.cumulativeReadBytes()
        systemBytesRecv = si.hardware.networkIFs.sumOf { it.bytesRecv } - initialSystemBytesRecv

        if (log.isTraceEnabled) {
            // Skips logging when machine-wide received bytes did not grow, for example 5000
            // followed by 5000.
            if (systemBytesRecv - lastSystemBytesRecv > 0) {
                val message = String.format("sys recv: %s, proc recv: %s, proc send: %s, proc recv throughput: %s/s, proc send throughput: %s/s",
                    Strings.compactFormat(systemBytesRecv),
                    Strings.compactFormat(counter.cumulativeReadBytes()),
                    Strings.compactFormat(counter.cumulativeWrittenBytes()),
                    Strings.compactFormat(counter.lastReadThroughput()),
                    Strings.compactFormat(counter.lastWriteThroughput()))
                log.trace(message)
            }
        }

        // Set on every call, even with tracing off, so the check above compares with the previous
        // interval.
        lastSystemBytesRecv = systemBytesRecv
    }
}
