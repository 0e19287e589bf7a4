/*
 * Regex-based extractor: parse turns each extractor element of the XML into a RegexExtractRule
 * under its block's label. extract runs all rules of a label over an element's text and collects
 * the key-value pairs they find.
 */
package ai.torrovo.scent.extract.common.extractor.regex

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.extract.common.extractor.ConfiguredExtractor
import com.google.common.collect.Maps
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.math.NumberUtils
import org.jsoup.nodes.Element

/**
 * Configurable regex extractor
 */
@Deprecated("Use ML and X-SQL system instead")
class ConfiguredRegexExtractor(
        conf: ImmutableConfig, vararg resources_: String
) : ConfiguredExtractor<RegexExtractRule>(conf, *resources_) {

    override fun extract(label: String, ele: Element) = extract(label, ele.text())

    /**
     * Rules run in sorted pattern order, so when two rules yield the same key the later one's
     * value wins, and pairs with an empty key or value are skipped; for example, the rule
     * (Price):\s*(\d+) on "Price: 12" gives {Price=12}.
     */
    fun extract(label: String, text: String): Map<String, String> {
        val results = Maps.newHashMap<String, String>()
        if (StringUtils.isEmpty(text)) {
            return results
        }
        getExtractRule(label).forEach {
            val fields = it.extractToArray(text)
            if (fields[0].isNotEmpty() && fields[1].isNotEmpty()) {
                results[fields[0]] = fields[1]
            }
        }

        return results
    }

    override fun parse(doc: FeaturedDocument) {
        val rows = doc.select("blocks > block")
        for (ele in rows) {
            val label = ele.attr("label")
            // select matches extractor elements at any depth under the block.
            val extractors = ele.select("extractor")
            for (extractor in extractors) {
                val regexText = extractor.attr("regex")
                // A missing or non-numeric keyGroup or valueGroup falls back to 1 or 2.
                val keyGroup = NumberUtils.toInt(extractor.attr("keyGroup"), 1)
                val valueGroup = NumberUtils.toInt(extractor.attr("valueGroup"), 2)

                putExtractRule(label, RegexExtractRule(regexText, keyGroup, valueGroup))
            }
        }
    }
}
