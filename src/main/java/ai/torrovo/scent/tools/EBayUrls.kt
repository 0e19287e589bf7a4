/*
 * Recognizes eBay item page URLs by prefix; normalizing keeps everything before the first question
 * mark and returns null for non-item URLs.
 */
package ai.torrovo.scent.tools

object EBayUrls {
    val itemUrlPrefix = "https://www.ebay.com/itm/"
    
    fun isProductPage(url: String): Boolean {
        return url.startsWith(itemUrlPrefix)
    }
    
    fun normalizeProductUrl(url: String): String? {
        return if (isProductPage(url)) url.substringBefore("?") else null
    }
}
