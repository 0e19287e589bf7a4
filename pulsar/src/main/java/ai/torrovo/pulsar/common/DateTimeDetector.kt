package ai.torrovo.pulsar.common

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/**
 * Finds the first date, or date and time, written in a text: "2024-03-05", "2024/3/5", "2024.03.05",
 * "2024年3月5日", "03/05/2024" (month first), "Mar 5, 2024", "5 March 2024"; a time "10:20[:30]"
 * may follow the date, after spaces or a 'T'.
 */
class DateTimeDetector {
    /** The first date in the text, or null. */
    fun detectDate(text: String): LocalDate? = findDates(text).firstOrNull()?.first

    /** The first date that a time follows, or null. */
    fun detectDateTime(text: String): LocalDateTime? {
        return findDates(text).firstNotNullOfOrNull { (date, end) -> timeAt(text, end)?.let { date.atTime(it) } }
    }

    /** The first date and time, or else the first date at the start of its day, or null. */
    fun detectDateTimeLeniently(text: String): LocalDateTime? {
        return detectDateTime(text) ?: detectDate(text)?.atStartOfDay()
    }

    /** Each date found, with the index where its text ends, in order of appearance. */
    private fun findDates(text: String): List<Pair<LocalDate, Int>> {
        val found = mutableListOf<Pair<Int, Pair<LocalDate, Int>>>()
        PATTERNS.forEach { (regex, parse) ->
            regex.findAll(text).forEach { m ->
                val date = try { parse(m.groupValues) } catch (e: DateTimeException) { null }
                if (date != null) found.add(m.range.first to (date to m.range.last + 1))
            }
        }
        return found.sortedBy { it.first }.map { it.second }
    }

    private fun timeAt(text: String, start: Int): LocalTime? {
        val m = TIME.matchAt(text, start) ?: return null
        val (h, min, s) = m.destructured
        return try {
            LocalTime.of(h.toInt(), min.toInt(), s.ifEmpty { "0" }.toInt())
        } catch (e: DateTimeException) {
            null
        }
    }

    companion object {
        private val MONTHS: Map<String, Month> = Month.entries.flatMap { m ->
            listOf(m.getDisplayName(TextStyle.FULL, Locale.ENGLISH), m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
                .map { it.lowercase() to m }
        }.toMap()

        private val MONTH_NAME = MONTHS.keys.sortedByDescending { it.length }.joinToString("|")

        private val TIME = "(?:\\s+|T)(\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?!\\d)".toRegex()

        private val PATTERNS: List<Pair<Regex, (List<String>) -> LocalDate>> = listOf(
            "(?<!\\d)(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})(?!\\d)日?".toRegex() to
                { g -> LocalDate.of(g[1].toInt(), g[2].toInt(), g[3].toInt()) },
            "(?<![\\d/])(\\d{1,2})/(\\d{1,2})/(\\d{4})(?!\\d)".toRegex() to
                { g -> LocalDate.of(g[3].toInt(), g[1].toInt(), g[2].toInt()) },
            "(?i)\\b($MONTH_NAME)\\.?\\s+(\\d{1,2}),?\\s+(\\d{4})(?!\\d)".toRegex() to
                { g -> LocalDate.of(g[3].toInt(), MONTHS.getValue(g[1].lowercase()), g[2].toInt()) },
            "(?i)(?<!\\d)(\\d{1,2})\\s+($MONTH_NAME)\\.?,?\\s+(\\d{4})(?!\\d)".toRegex() to
                { g -> LocalDate.of(g[3].toInt(), MONTHS.getValue(g[2].lowercase()), g[1].toInt()) },
        )
    }
}
