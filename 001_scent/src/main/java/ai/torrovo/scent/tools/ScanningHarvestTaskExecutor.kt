package ai.torrovo.scent.tools

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.core.util.StatusPrinter2
import org.slf4j.LoggerFactory

fun main() {
    val start = 0
    val limit = 400
    val urlBase = "https://www.amazon.com/dp/"

    // Print logback's internal status
    val loggerFactory = LoggerFactory.getILoggerFactory()
    // Throws ClassCastException unless logback is the SLF4J backend.
    val loggerContext = loggerFactory as LoggerContext
    val printer = StatusPrinter2()
    printer.print(loggerContext)

    ScanningHarvestTaskExecutor(urlBase, start, limit).harvest()
}
