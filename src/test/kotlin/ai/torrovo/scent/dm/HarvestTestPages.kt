/*
 * Generates the HTML of a portal page and six item pages from one fixed list of items. Every
 * element carries its box in vi as x, y, width and height, and each leaf element also carries its
 * text box in tv0. All item pages place their fields at the same coordinates, so the pages differ
 * only in text, image source and stock count. The portal lists the item links in #items, one row
 * every 40 pixels.
 */
package ai.torrovo.scent.dm

/**
 * A portal page linking six item pages of one layout; every element carries its box in a `vi` attribute and the
 * text of a leaf element its box in `tv0`, as a browser would write them.
 * */
object HarvestTestPages {
    /**
     * Tests find a table row by its sku and then look for the price and name in that row.
     */
    data class Item(val name: String, val price: String, val sku: String, val description: String)

    /**
     * For i = 3 this gives the name "Item name number 3 xxx", price $13.30, SKU-1003, and a
     * description ending in six repeats of "word ", so names and descriptions grow longer with i.
     */
    val items = (1..6).map { i ->
        Item("Item name number $i ${"x".repeat(i)}", "$${10 + i}.${i}0", "SKU-100$i", "Description of item $i &lt;new&gt;, " + "word ".repeat(3 + i))
    }

    fun portalPage(): String {
        // For 0-based index i, y = 120 + 40i, so the rows run from 120 to 320 and end inside the
        // #items box, which spans 100 to 400; the href uses i + 1.
        val links = items.indices.joinToString("\n") { i ->
            val y = 120 + 40 * i
            "<li vi='100 $y 600 30'><a class='item' href='/item/${i + 1}.html' vi='100 $y 400 30' tv0='100 $y 400 30'>${items[i].name}</a></li>"
        }
        // trimMargin strips each line up to its |, so the source indentation does not end up in
        // the page.
        return """<html><head><title>Shop - all items</title></head>
            |<body vi='0 0 1280 1200'>
            |<div id='header' vi='0 0 1280 80'><span vi='20 20 100 30' tv0='20 20 100 30'>Home</span><span vi='140 20 100 30' tv0='140 20 100 30'>Shop</span></div>
            |<ul id='items' vi='100 100 600 300'>
            |$links
            |</ul>
            |</body></html>""".trimMargin()
    }

    /**
     * i is 1-based, so itemPage(1) shows items[0], and 0 or 7 throws IndexOutOfBoundsException.
     */
    fun itemPage(i: Int): String {
        val item = items[i - 1]
        // The leaf's tv0 repeats its vi box, so the text box equals the element box.
        fun leaf(tag: String, cls: String, x: Int, y: Int, w: Int, h: Int, text: String) =
            "<$tag class='$cls' vi='$x $y $w $h' tv0='$x $y $w $h'>$text</$tag>"
        // The stock shown is i × 3, for example 6 for the second item, and the image source
        // carries i.
        return """<html><head><title>${item.name} - Shop</title></head>
            |<body vi='0 0 1280 1200'>
            |<div id='header' vi='0 0 1280 80'>${leaf("span", "nav", 20, 20, 100, 30, "Home")}${leaf("span", "nav", 140, 20, 100, 30, "Shop")}${leaf("span", "nav", 260, 20, 100, 30, "Help")}</div>
            |<div id='product' vi='100 100 900 600'>
            |${leaf("h1", "name", 120, 120, 560, 40, item.name)}
            |<img class='photo' src='/img/$i.jpg' vi='720 120 240 240'/>
            |<div class='row' vi='120 180 560 24'>${leaf("span", "label", 120, 180, 80, 24, "Price:")}${leaf("span", "price", 220, 180, 120, 24, item.price)}</div>
            |<div class='row' vi='120 220 560 24'>${leaf("span", "label", 120, 220, 80, 24, "SKU:")}${leaf("span", "sku", 220, 220, 160, 24, item.sku)}</div>
            |<div class='row' vi='120 260 560 24'>${leaf("span", "label", 120, 260, 100, 24, "Stock:")}${leaf("span", "stock", 220, 260, 60, 24, "${i * 3}")}</div>
            |${leaf("p", "description", 120, 300, 560, 80, item.description)}
            |</div>
            |<div id='footer' vi='0 1100 1280 100'>${leaf("span", "copy", 20, 1120, 300, 30, "Copyright Shop")}</div>
            |</body></html>""".trimMargin()
    }
}
