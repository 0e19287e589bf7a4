package ai.torrovo.pulsar.boilerpipe.document

import ai.torrovo.pulsar.common.extractor.TextDocument
import java.time.Instant

/**
 * The article that the boilerplate remover found in a page: a [TextDocument] under the name its serializers use.
 */
class BoiTextDocument(
    baseUrl: String,
    pageTitle: String,
    contentTitle: String,
    textContent: String,
    htmlContent: String,
    publishTime: Instant? = null,
    modifiedTime: Instant? = null,
    pageCategory: String = "",
) : TextDocument(baseUrl, pageTitle, contentTitle, textContent, htmlContent, publishTime, modifiedTime, pageCategory)
