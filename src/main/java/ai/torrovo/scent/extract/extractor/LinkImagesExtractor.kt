/*
 * Gathers a fragment's anchors, skips pseudo-link hrefs, and stores the rest on the page entity as
 * a link-image entry with a count and formatted rich text.
 */
package ai.torrovo.scent.extract.extractor

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.model.FragmentCategory
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.pulsar.dom.model.createLink
import ai.torrovo.pulsar.dom.model.isPseudoLink
import ai.torrovo.scent.dom.nodes.DocumentFragment

class LinkImagesExtractor(conf: ImmutableConfig, label: String = "link") : AbstractDataExtractor(conf, label) {
    override fun extractTo(fragment: DocumentFragment, pageEntity: PageEntity) {
        // Pseudo-link hrefs are filtered out before any link is created.
        val links = fragment.element.getElementsByTag("a")
            .filterNot { it.attr("href").isPseudoLink() }
            .map { it.createLink(keepMetadata) }

        // With no usable anchors the entity stays unchanged.
        if (links.isNotEmpty()) {
            // For example, three kept anchors give "3 link-images".
            val value = "${links.size} link-images"
            val richText = formatter.formatLinkImages(fragment, links)
            pageEntity.put("link-image", value, richText, FragmentCategory(label))
        }
    }
}
