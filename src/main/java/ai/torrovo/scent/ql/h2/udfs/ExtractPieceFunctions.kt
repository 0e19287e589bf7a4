package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.common.DateTimeDetector
import ai.torrovo.pulsar.common.RegexExtractor
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction

import kotlin.jvm.JvmStatic

import org.slf4j.LoggerFactory

/**
 * Functions to extract pieces of text
 * */
@UDFGroup(namespace = "EXT")
object ExtractPieceFunctions {

    val log = LoggerFactory.getLogger(ExtractPieceFunctions::class.java)

    /**
     * Matches a currency symbol, optional spaces, then an amount with at most two decimals. Group
     * 1 holds the amount, so "$ 45.43" puts "45.43" in that group.
     */
    val REGEX_PRICE = "\\p{Sc}\\s*(\\d+(\\.\\d{0,2})?)"

    /**
     * Extract price like $45.43
     * */
    @UDFunction
    @JvmStatic
    fun price(text: String): String {
        return RegexExtractor().re1(text, REGEX_PRICE)
    }

    /**
     * Extract date of text
     * */
    @UDFunction
    @JvmStatic
    fun date(text: String): String {
        return DateTimeDetector().detectDate(text).toString()
    }

    /**
     * Extract date time of text
     * */
    @UDFunction
    @JvmStatic
    fun dateTime(text: String): String {
        return DateTimeDetector().detectDateTime(text).toString()
    }

    /**
     * Extract date time of text leniently, or an empty string if none is found
     * */
    @UDFunction
    @JvmStatic
    fun dateTimeLenient(text: String): String {
        // When nothing is detected, the safe call and elvis give an empty string instead of the
        // text "null".
        return DateTimeDetector().detectDateTimeLeniently(text)?.toString() ?: ""
    }
}
