package ai.torrovo.pulsar.dom.nodes.node.ext

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

val Node.isBlankText: Boolean get() = this is TextNode && isBlank

/** A text node with text */
val Node.isRegularText: Boolean get() = this is TextNode && cleanText.isNotEmpty()

const val MAX_SHORT_TEXT_LENGTH = 20

val Node.isShortText: Boolean get() = isRegularText && cleanText.length <= MAX_SHORT_TEXT_LENGTH

val Node.isImage: Boolean get() = this is Element && tagName() == "img"

/** An image with a source and a box */
val Node.isRegularImage: Boolean get() = isImage && attr("src").isNotBlank() && width > 0 && height > 0

val Node.isAnchor: Boolean get() = this is Element && tagName() == "a"

/** An image inside an anchor */
val Node.isAnchorImage: Boolean get() = isImage && (this as Element).parents().any { it.tagName() == "a" }

/** An anchor holding an image */
val Node.isImageAnchor: Boolean get() = isAnchor && (this as Element).selectFirst("img") != null

val Node.isList: Boolean get() = this is Element && tagName() in listOf("ul", "ol", "dl")

val Node.isTable: Boolean get() = this is Element && tagName() == "table"

/** A node whose box is empty: the browser did not show it */
val Node.isHidden: Boolean get() = width <= 0 || height <= 0

val Node.isVisible: Boolean get() = !isHidden

private val NUMERIC = Regex("[-+]?\\d+([.,]\\d+)*")
private val NUMERIC_LIKE = Regex("\\D{0,3}[-+]?\\d+([.,]\\d+)*\\D{0,3}")
private val MONEY_LIKE = Regex("([$€£¥]|USD|EUR|RMB|CNY)\\s*\\d+([.,]\\d+)*|\\d+([.,]\\d+)*\\s*([$€£¥元]|USD|EUR|RMB|CNY)")

/** The text is a number, e.g. `1,024.5` */
val Node.isNumeric: Boolean get() = cleanText.matches(NUMERIC)

/** The text is a number with a short prefix or suffix, e.g. `No.12` or `3 pcs` */
val Node.isNumericLike: Boolean get() = cleanText.matches(NUMERIC_LIKE)

/** The text is an amount of money, e.g. `$ 12.99` */
val Node.isMoneyLike: Boolean get() = cleanText.matches(MONEY_LIKE)
