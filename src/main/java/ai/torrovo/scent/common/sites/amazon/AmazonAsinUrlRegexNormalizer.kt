package ai.torrovo.scent.common.sites.amazon

import ai.torrovo.scent.core.common.RegexUrlNormalizer

class AmazonAsinUrlRegexNormalizer(
    capturer: Regex = Regex(URL_CAPTURER),
    normalizedURLTemplate: String = NORMALIZED_URL_TEMPLATE,
    filterPattern: Regex = Regex(URL_FILTER_PATTERN)
): RegexUrlNormalizer(capturer, normalizedURLTemplate, filterPattern) {
    companion object {
        /**
         * Lazy group 2 stops before any trailing /segment, which group 3 takes.
         */
        val URL_CAPTURER = "https://.+.amazon.com(/.+)?/dp/(.+?)(/.+)?"
        /**
         * {2} is the ASIN group.
         */
        val NORMALIZED_URL_TEMPLATE = "https://www.amazon.com/dp/{2}"
        val URL_FILTER_PATTERN = ".+amazon.+/dp/.+"
    }
}
