/*
 * Hands a fragment's element to a configured vision extractor and copies each key-value pair it
 * returns into a page entity, all under one category built from the label.
 */
package ai.torrovo.scent.extract.extractor

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.model.FragmentCategory
import ai.torrovo.pulsar.dom.model.PageEntity
import ai.torrovo.scent.dom.nodes.DocumentFragment
import ai.torrovo.scent.extract.common.extractor.ExtractorBeanFactory
import ai.torrovo.scent.extract.common.extractor.vision.ConfiguredVisionExtractor

/**
 * The delegate is loaded through ExtractorBeanFactory from the same config only when no extractor
 * is passed in.
 */
class VisionExtractor(
    conf: ImmutableConfig,
    label: String = "blockvision",
    val extractor: ConfiguredVisionExtractor = ExtractorBeanFactory(conf).load(ConfiguredVisionExtractor::class)
) : AbstractDataExtractor(conf, label) {
    override fun extractTo(fragment: DocumentFragment, pageEntity: PageEntity) {
        // The label goes to the delegate as well as into each category.
        val map = extractor.extract(label, fragment.element)
        map.forEach { (key, value) ->
            pageEntity.put(key, value, FragmentCategory(label))
        }
    }
}
