/*
 * Takes a snapshot of runtime figures and chosen config values as name-value pairs in one shared
 * list. diagnose fills the list afresh and reportTo renders it, so call diagnose first or the
 * table is empty.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.config.ImmutableConfig
import java.lang.management.ManagementFactory
import java.nio.file.Path
import java.time.Instant

/**
 * Diagnoses the running scent instance: the JVM memory and threads, and the diagnosis settings in the config.
 * [reportTo] writes what the last [diagnose] found as an HTML table.
 * */
class ScentDiagnostor(val conf: ImmutableConfig) {
    /**
     * Pairs are kept in the order they were added; the list is not synchronized.
     */
    private val items = mutableListOf<Pair<String, String>>()

    fun diagnose() {
        // Cleared first, so a second call replaces the earlier snapshot instead of appending to
        // it.
        items.clear()
        val runtime = Runtime.getRuntime()
        // Byte counts are divided by this and truncated, e.g. 1,572,864 bytes gives 1.
        val mb = 1024 * 1024
        items.add("time" to Instant.now().toString())
        items.add("processors" to runtime.availableProcessors().toString())
        items.add("heap.used(MB)" to ((runtime.totalMemory() - runtime.freeMemory()) / mb).toString())
        items.add("heap.total(MB)" to (runtime.totalMemory() / mb).toString())
        items.add("heap.max(MB)" to (runtime.maxMemory() / mb).toString())
        items.add("threads" to ManagementFactory.getThreadMXBean().threadCount.toString())
        items.add("uptime" to java.time.Duration.ofMillis(ManagementFactory.getRuntimeMXBean().uptime).toString())
        // A key that is absent from the config is reported with an empty value.
        CONFIG_KEYS.forEach { key -> items.add(key to (conf.get(key) ?: "")) }
    }

    fun reportTo(path: Path): Path {
        val html = buildString {
            append("<html><head><meta charset='UTF-8'><title>Scent diagnosis</title></head><body>\n")
            append("<h2>Scent diagnosis</h2>\n<table border='1'>\n")
            items.forEach { (name, value) -> append("<tr><td>").append(escape(name)).append("</td><td>").append(escape(value)).append("</td></tr>\n") }
            append("</table>\n</body></html>\n")
        }
        return AppFiles.saveTo(html, path, true)
    }

    /**
     * '&' is replaced first so the entities added for '<' and '>' are not escaped twice; quotes
     * are left as they are.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        val CONFIG_KEYS = listOf("scent.diagnostor.enabled", "scent.classifier.block.labels", "scent.diagnose.classifier.block.labels")
    }
}
