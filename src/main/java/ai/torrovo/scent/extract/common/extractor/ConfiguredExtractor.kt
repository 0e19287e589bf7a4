/*
 * Loads extraction rules from XML resources into a label-keyed sorted multimap and leaves the
 * matching to subclasses. The init block loads every named resource through loadIgnoreMissing,
 * which parses it as XML and hands it to the subclass's parse, and parse stores rules with
 * putExtractRule. Callers then look rules up by label, and the subclass's extract applies them to
 * an element.
 */
package ai.torrovo.scent.extract.common.extractor

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import com.google.common.collect.Multimap
import com.google.common.collect.TreeMultimap
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.slf4j.LoggerFactory

@Deprecated("Use ML and X-SQL system instead")
abstract class ConfiguredExtractor<ER: Comparable<ER>>(
        var conf: ImmutableConfig,
        vararg resources_: String
) {

    val log = LoggerFactory.getLogger(ConfiguredExtractor::class.java)

    /**
     * Mutable copy of the vararg names; it is read only in init, so changing it later loads
     * nothing.
     */
    val resources = resources_.toMutableList()

    /**
     * Extract rules, grouped by label
     */
    var extractRules: Multimap<String, ER> = TreeMultimap.create()
        internal set

    /**
     * Parse the configuration file, subclass should implement this method to load the rules
     * */
    protected abstract fun parse(doc: FeaturedDocument)

    /**
     * Returns an empty collection, not null, for a label with no rules; the TreeMultimap also
     * drops a rule that compares equal to one already under the same label.
     */
    fun getExtractRule(label: String): Collection<ER> {
        return extractRules.get(label)
    }

    fun responsibleTo(label: String): Boolean {
        return extractRules.containsKey(label)
    }

    /**
     * Allow subclasses to customize their rules
     * */
    protected fun putExtractRule(label: String, rule: ER) {
        extractRules.put(label, rule)
    }

    abstract fun extract(label: String, ele: Element): Map<String, String>

    /**
     * Counts label-rule pairs, not labels: two labels with three rules each give 6.
     */
    fun ruleCount() = extractRules.size()

    fun report(): String {
        val sb = StringBuilder()

        sb.append("\n")
        sb.append("rules inspect : \n")
        // Entries come in label order, then rule order, and each line shows the rule's toString.
        extractRules.entries().forEach { entry ->
            val key = entry.key
            val value = entry.value
            sb.append("\t").append(key).append(":").append(value).append("\n")
        }

        return sb.toString()
    }

    protected fun loadIgnoreMissing(resource: String) {
        val stream = ResourceLoader.getResourceAsStream(resource)
        // A missing resource is only logged, leaving the extractor with whatever the other
        // resources supplied, possibly no rules at all.
        if (stream != null) {
            val parser = Parser.xmlParser()
            val doc = Documents.parse(stream, "utf-8", resource, parser)
            parse(doc)
        }
        else {
            log.error("Failed to load resource $resource")
        }
    }

    /**
     * Must stay after the property initializers above, because Kotlin runs them in order and
     * parse, reached from here, writes to extractRules; subclass properties are not yet
     * initialized when parse runs.
     */
    init {
        // The rules come from the resources; subclasses read nothing of their own in parse
        resources.forEach { loadIgnoreMissing(it) }
    }
}
