package ai.torrovo.scent.extract

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.scent.extract.common.extractor.regex.ConfiguredRegexExtractor
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The regex extractor loads its rules from its XML resource and extracts a key and a value by the
 * groups of each rule of the label.
 * */
class ConfiguredRegexExtractorTests {
    @Suppress("DEPRECATION")
    @Test
    fun testExtractByRules() {
        val extractor = ConfiguredRegexExtractor(ImmutableConfig(), "dom/regex-rules.xml")
        assertEquals(2, extractor.ruleCount())

        val result = extractor.extract("metadata", "Price: 12.5, Brand = Acme")
        assertEquals(mapOf("Price" to "12.5", "Brand = Acme" to "Acme"), result)
        // no rule of the label, nothing extracted
        assertEquals(mapOf(), extractor.extract("title", "Price: 12.5"))
    }
}
