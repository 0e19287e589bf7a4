/*
 * Declares what a fragment extractor offers: a test of whether a fragment suits it, and extraction
 * into a new PageEntity, into a given one, or into one only when a predicate holds.
 */
package ai.torrovo.scent.extract.extractor

import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.scent.dom.nodes.DocumentFragment

/**
 * Extracts attributes from a fragment of a page.
 * */
@Deprecated("Use ML and X-SQL system instead")
interface DataExtractor {
    fun matches(fragment: DocumentFragment): Boolean

    fun extract(fragment: DocumentFragment): PageEntity

    fun extractTo(fragment: DocumentFragment, pageEntity: PageEntity)

    fun extractToIf(fragment: DocumentFragment, pageEntity: PageEntity, predicate: (DocumentFragment) -> Boolean)
}
