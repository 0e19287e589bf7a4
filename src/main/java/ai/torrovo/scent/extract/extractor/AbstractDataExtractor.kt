package ai.torrovo.scent.extract.extractor

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.model.PageAttribute
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.scent.dom.nodes.DocumentFragment
import ai.torrovo.scent.extract.common.extractor.ExtractorBeanFactory
import ai.torrovo.scent.feature.BlockFeature.Phase
import ai.torrovo.scent.feature.FeatureBeanFactory
import ai.torrovo.scent.feature.words.blackwhite.AttrNameFeature
import ai.torrovo.scent.feature.words.blackwhite.AttrValueFeature
import ai.torrovo.scent.view.builder.ExtractPieceFormatter
import org.slf4j.LoggerFactory

/**
 * Abstract extractor whose public entry points all funnel into doExtractTo, so subclasses differ
 * only in the label they pass.
 */
@Deprecated("Use ML and X-SQL system instead")
abstract class AbstractDataExtractor(
    val conf: ImmutableConfig,
    val label: String = "basic"
): DataExtractor, Comparable<AbstractDataExtractor> {
    protected val log = LoggerFactory.getLogger(AbstractDataExtractor::class.java)
    /**
     * Factories
     * */
    protected val featureFactory = FeatureBeanFactory(conf)
    protected val extractorFactory = ExtractorBeanFactory(conf)

    /**
     * Features
     * */
    protected val attrNameFeature = featureFactory.load(AttrNameFeature::class, Phase.ALL, Phase.EXTRACT)
    protected val attrValueFeature = featureFactory.load(AttrValueFeature::class, Phase.ALL, Phase.EXTRACT)

    /**
     * Reads as false when the key is absent from conf.
     */
    protected val keepMetadata = conf.getBoolean("scent.extract.keep.element.metadata", false)
    protected val formatter = ExtractPieceFormatter(conf)

    /**
     * For a subclass Foo built with the default label this yields "Foo[basic]", which is used for
     * toString and ordering.
     */
    val name get() = "${javaClass.simpleName}[$label]"

    override fun matches(fragment: DocumentFragment): Boolean {
        TODO()
    }
    /**
     * Always returns a new entity, which stays empty when doExtractTo rejects the fragment.
     */
    override fun extract(fragment: DocumentFragment): PageEntity {
        val pageEntity = PageEntity()
        extractTo(fragment, pageEntity)
        return pageEntity
    }
    override fun extractTo(fragment: DocumentFragment, pageEntity: PageEntity) {
        doExtractTo(fragment, pageEntity)
    }
    /**
     * When the predicate is false the entity is left unchanged.
     */
    override fun extractToIf(fragment: DocumentFragment, pageEntity: PageEntity, predicate: (DocumentFragment) -> Boolean) {
        if (predicate(fragment)) {
            extractTo(fragment, pageEntity)
        }
    }

    /**
     * Adds at most one attribute per call and returns silently on rejection.
     */
    private fun doExtractTo(fragment: DocumentFragment, pageEntity: PageEntity) {
        // The clean text is validated before outerHtml is built, so rejected fragments skip HTML
        // serialization.
        if (!attrValueFeature.validate(fragment.element.cleanText)) {
            return
        }

        val html = fragment.element.outerHtml()
        if (html.isEmpty()) {
            return
        }

        val text = fragment.element.cleanText
        val selector = fragment.selector
        // The attribute is always named "raw" and records the extractor label and fragment
        // selector.
        pageEntity.add(PageAttribute("raw", text, html, label, selector))
    }

    override fun toString() = name

    /**
     * Two extractors of the same class and label compare as equal.
     */
    override fun compareTo(other: AbstractDataExtractor) = name.compareTo(other.name)
}
