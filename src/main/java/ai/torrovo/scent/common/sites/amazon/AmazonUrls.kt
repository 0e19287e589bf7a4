package ai.torrovo.scent.common.sites.amazon

/**
 * Amazon item urls: an item page is a `/dp/<ASIN>` page, the ASIN being 10 upper-case letters or digits.
 * */
object AmazonUrls {
    private val ASIN_REGEX = "/dp/([A-Z0-9]{10})(?![A-Za-z0-9])".toRegex()

    fun isItemPage(url: String) = findAsin(url) != null

    fun findAsin(url: String): String? = ASIN_REGEX.find(url)?.groupValues?.get(1)

    /**
     * The url cut to `<scheme>://<host[:port]>/dp/<ASIN>`, or null if it is no valid url or has no ASIN.
     * */
    fun normalizeAsinUrl(url: String): String? = AmazonAsinUrlNormalizer().normalize(url, "")
}
