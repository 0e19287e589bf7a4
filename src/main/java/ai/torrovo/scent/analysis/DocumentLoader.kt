/*
 * An abstract loader whose implementations turn a portal URL, item URLs and harvest options into
 * featured documents, or null.
 */
package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import kotlin.sequences.Sequence

abstract class DocumentLoader {
    abstract suspend fun loadAll(portalUrl: HNormUrl, itemUrls: Iterable<String>, itemOptions: HarvestOptions): Sequence<FeaturedDocument>?
}
