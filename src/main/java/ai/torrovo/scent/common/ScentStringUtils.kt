package ai.torrovo.scent.common

object ScentStringUtils {
    private val TAILING_NUMBER = Regex("(\\d+)\\D*$")
    private val PRICE_LIKE = Regex("^\\s*([$€£¥￥]|USD|EUR|GBP|RMB|CNY)\\s*\\d[\\d,]*(\\.\\d+)?\\s*$|^\\s*\\d[\\d,]*(\\.\\d+)?\\s*([$€£¥￥元]|USD|EUR|GBP|RMB|CNY)\\s*$")
    private val NUMBER_LIKE = Regex("^\\s*[-+]?\\d[\\d,]*(\\.\\d+)?\\s*%?\\s*$")

    /**
     * The last number in the string, e.g. 123 in "https://a.com/c/123.html"; null if none or too long.
     * */
    fun findTailingLong(s: String): Long? = TAILING_NUMBER.find(s)?.groupValues?.get(1)?.toLongOrNull()

    /** An amount with a currency sign or code, e.g. "$12.99" or "12,00 EUR" */
    fun isPriceLike(s: String?) = s != null && PRICE_LIKE.matches(s)

    /** A number, maybe with thousands separators or a percent sign, e.g. "1,024" or "12.5%" */
    fun isNumberLike(s: String?) = s != null && NUMBER_LIKE.matches(s)
}
