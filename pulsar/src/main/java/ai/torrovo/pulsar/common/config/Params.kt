package ai.torrovo.pulsar.common.config

import org.slf4j.Logger

/**
 * An ordered list of named values, formatted as a table of rows (for logs) or as one line (e.g. a
 * command line: `-name value`).
 */
class Params(vararg kvs: Any?) {
    private val params: MutableList<Pair<String, Any?>> = mutableListOf()
    private var rowFormat = "%25s: %s"
    private var kvDelimiter = ": "
    private var cmdLineStyle = false
    private var distinctBooleanParams: Collection<String> = listOf()
    private var logger: Logger? = null

    init {
        require(kvs.size % 2 == 0) { "Params are given as name, value pairs" }
        for (i in kvs.indices step 2) {
            put(kvs[i].toString(), kvs[i + 1])
        }
    }

    fun put(name: String, value: Any?): Params = apply { params.add(name to value) }

    /** Removes every value of the name. */
    fun remove(name: String): Params = apply { params.removeIf { it.first == name } }

    /** Appends the other's values. */
    fun merge(other: Params): Params = apply { params.addAll(other.params) }

    /** Drops repeated name-value pairs. */
    fun distinct(): Params = apply { dedup() }

    /** Sorts by name; values of one name keep their order. */
    fun sorted(): Params = apply { params.sortBy { it.first } }

    fun withRowFormat(format: String): Params = apply { rowFormat = format }

    fun withKVDelimiter(delimiter: String): Params = apply { kvDelimiter = delimiter }

    /**
     * In command-line style, a true boolean is written as the bare flag and a false one is left out,
     * except for [distinctBooleanParams], which take the value as an argument; null values are left out.
     */
    fun withCmdLineStyle(enabled: Boolean = true): Params = apply { cmdLineStyle = enabled }

    fun withDistinctBooleanParams(names: Collection<String>): Params = apply { distinctBooleanParams = names }

    fun withLogger(logger: Logger): Params = apply { this.logger = logger }

    fun formatAsLine(): String {
        return if (cmdLineStyle) {
            params.mapNotNull { (name, value) -> formatCmdLineParam(name, value) }.joinToString(" ")
        } else {
            params.joinToString(", ") { (name, value) -> "$name$kvDelimiter$value" }
        }
    }

    private fun formatAsTable(): String = params.joinToString("\n") { (name, value) -> String.format(rowFormat, name, value) }

    /** Logs the table at info level, on the logger given by [withLogger]. */
    fun info() {
        logger?.info("\n" + formatAsTable())
    }

    override fun toString() = formatAsLine()

    private fun dedup() {
        val seen = mutableSetOf<Pair<String, Any?>>()
        params.removeIf { !seen.add(it) }
    }

    private fun formatCmdLineParam(name: String, value: Any?): String? {
        return when {
            value == null -> null
            value is Boolean && name !in distinctBooleanParams -> if (value) name else null
            else -> "$name$kvDelimiter$value"
        }
    }

    companion object {
        fun of(map: Map<String, Any?>): Params = Params().also { p -> map.forEach { (k, v) -> p.put(k, v) } }
    }
}
