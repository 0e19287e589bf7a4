package ai.torrovo.scent.extract.extractor

import ai.torrovo.pulsar.common.config.ImmutableConfig

/**
 * Makes the data extractors and groups them by the fragment label they extract; the text extractor
 * is also the default one, under "*".
 * */
@Deprecated("Use ML and X-SQL system instead")
class ExtractorInstaller(val conf: ImmutableConfig) {
    val extractors: List<AbstractDataExtractor> = listOf(
        TitleExtractor(conf),
        TextExtractor(conf),
        LinkImagesExtractor(conf),
        VisionExtractor(conf)
    )

    val groupedExtractors: Map<String, List<AbstractDataExtractor>> =
        extractors.groupBy { it.label } + ("*" to extractors.filterIsInstance<TextExtractor>())
}
