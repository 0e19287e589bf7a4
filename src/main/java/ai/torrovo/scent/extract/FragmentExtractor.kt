/*
 * Applies data extractors to document fragments and writes the results into a page entity. A
 * shared installer, taken from or stored in the bean factory's object cache, supplies both a flat
 * extractor list and extractors grouped by label. Label-based methods send each fragment only to
 * the groups named by its labels, with the "*" group as a fallback. Predicate methods instead pass
 * the predicate to every extractor, and the piped variants return this instance for chaining.
 */
package ai.torrovo.scent.extract

import ai.torrovo.pulsar.common.BeanFactory
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.scent.dom.nodes.DocumentFragment
import ai.torrovo.scent.extract.extractor.AbstractDataExtractor
import ai.torrovo.scent.extract.extractor.ExtractorInstaller

@Deprecated("Use ML and X-SQL system instead")
class FragmentExtractor(
        val conf: ImmutableConfig
) {
    // the installer is shared through the bean cache
    private val installer = run {
        val beanFactory = BeanFactory(conf)
        val cacheId = beanFactory.cacheId(ExtractorInstaller::class)
        // If the cache holds no ExtractorInstaller under this id, a new one is built and cached,
        // so later instances that compute the same id reuse it.
        beanFactory.objectCache.getBean(cacheId) as? ExtractorInstaller ?: ExtractorInstaller(conf).also { beanFactory.putBean(cacheId, it) }
    }

    private val extractors: List<AbstractDataExtractor> = installer.extractors
    private val groupedExtractors = installer.groupedExtractors

    fun extractTo(fragment: DocumentFragment, pageEntity: PageEntity) {
        extractIfLabelMatches(fragment, pageEntity)
    }

    fun extractToIf(fragment: DocumentFragment, pageEntity: PageEntity,
                    predicate: (DocumentFragment) -> Boolean) {
        // use all extractors to test predicate by default
        extractors.forEach { it.extractToIf(fragment, pageEntity, predicate) }
    }

    fun extractEachTo(segments: Iterable<DocumentFragment>, pageEntity: PageEntity) {
        segments.forEach { extractIfLabelMatches(it, pageEntity) }
    }

    fun extractEachToIf(segments: Iterable<DocumentFragment>, pageEntity: PageEntity,
                        predicate: (DocumentFragment) -> Boolean) {
        segments.forEach { segment ->
            // use all extractors to test predicate by default
            extractors.forEach { it.extractToIf(segment, pageEntity, predicate) }
        }
    }

    fun extractToPiped(fragment: DocumentFragment, pageEntity: PageEntity) : FragmentExtractor {
        extractIfLabelMatches(fragment, pageEntity)
        return this
    }

    fun extractToIfPiped(fragment: DocumentFragment, pageEntity: PageEntity, predicate: (DocumentFragment) -> Boolean) : FragmentExtractor {
        extractToIf(fragment, pageEntity, predicate)
        return this
    }

    private fun extractIfLabelMatches(fragment: DocumentFragment, pageEntity: PageEntity) {
        // use only the matched extractors to extract the DocumentFragment based on the label
        fragment.labels.mapNotNull { groupedExtractors[it] }
                .flatten()
                .forEach { it.extractTo(fragment, pageEntity) }

        // Call default extractors if the fragment is labeled
        // but no attribute has been extracted yet
        if (fragment.primaryLabel.isNotBlank() && pageEntity.attributes.isEmpty()) {
            // The attribute check sees attributes from earlier fragments too: in extractEachTo,
            // once any segment yields an attribute, later segments skip the "*" group.
            groupedExtractors["*"]?.forEach { it.extractTo(fragment, pageEntity) }
        }
    }
}
