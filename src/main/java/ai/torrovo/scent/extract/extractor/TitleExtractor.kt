/*
 * Stores a fragment element's text in a page entity as its title; it differs from TextExtractor
 * only in key and default label.
 */
package ai.torrovo.scent.extract.extractor

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.model.FragmentCategory
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.scent.dom.nodes.DocumentFragment

class TitleExtractor(
    conf: ImmutableConfig,
    label: String = "title"
) : AbstractDataExtractor(conf, label) {
    override fun extractTo(fragment: DocumentFragment, pageEntity: PageEntity) {
        val s = fragment.element.text()
        // The key is always "title" whatever label is given; the label only names the category.
        pageEntity.put("title", s, FragmentCategory(label))
    }
}
