package ai.torrovo.scent.extract.common.extractor.vision

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.scent.extract.common.extractor.ConfiguredExtractor
import org.jsoup.nodes.Element

/**
 * A field taken from the first element matching [selector] in a block.
 * */
data class VisionExtractRule(val name: String, val selector: String) : Comparable<VisionExtractRule> {
    override fun compareTo(other: VisionExtractRule) = compareValuesBy(this, other, { it.name }, { it.selector })
}

/**
 * Extracts the fields of a block by where they are in it, with rules from XML:
 * `blocks > block[label] > field[name, selector]`.
 */
@Deprecated("Use ML and X-SQL system instead")
class ConfiguredVisionExtractor(
    conf: ImmutableConfig, vararg resources_: String
) : ConfiguredExtractor<VisionExtractRule>(conf, *resources_) {

    /**
     * The text of the element each rule of the label selects in [ele]; fields whose element is
     * missing or blank are left out.
     * */
    override fun extract(label: String, ele: Element): Map<String, String> {
        val results = mutableMapOf<String, String>()
        getExtractRule(label).forEach { rule ->
            val text = ele.selectFirst(rule.selector)?.cleanText
            if (!text.isNullOrEmpty()) {
                results[rule.name] = text
            }
        }
        return results
    }

    override fun parse(doc: FeaturedDocument) {
        doc.select("blocks > block").forEach { block ->
            val label = block.attr("label")
            block.select("field").forEach { field ->
                putExtractRule(label, VisionExtractRule(field.attr("name"), field.attr("selector")))
            }
        }
    }
}
