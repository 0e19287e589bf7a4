package ai.torrovo.scent.view.builder

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.DocumentFragment
import org.jsoup.nodes.Element

/**
 * Formats extracted pieces as rich text (HTML) to show beside their plain values.
 * */
class ExtractPieceFormatter(conf: ImmutableConfig) {
    /**
     * An HTML piece showing the fragment's links, each with its images and text, in their order on the page.
     * */
    fun formatLinkImages(fragment: DocumentFragment, links: List<Element>): String {
        val piece = Element("div").addClass("link-images").attr("data-selector", fragment.selector)
        links.forEach { piece.appendChild(it.clone()) }
        return piece.outerHtml()
    }
}
