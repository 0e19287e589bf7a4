package ai.torrovo.pulsar.common.urls.preprocess

/**
 * Turns a url into its normal form, or into null if the url is to be dropped.
 */
fun interface UrlNormalizer {
    operator fun invoke(url: String): String?
}
