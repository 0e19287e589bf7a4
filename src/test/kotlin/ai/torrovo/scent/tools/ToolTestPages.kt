package ai.torrovo.scent.tools

import ai.torrovo.pulsar.skeleton.LoadTestPages.Companion.serve
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shop pages served from this machine for the harvest tools: two category pages linking item pages `/dp/<ASIN>`
 * (the first one twice, under another ref), and the item pages, each padded past the 800000 bytes the tools
 * require; `/dp/B0SMALL000` is an item page without padding. Every element carries its box in a `vi` attribute, the
 * text of a leaf element its box in `tv0`.
 * */
class ToolTestPages : AutoCloseable {
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val server = serve { path ->
        hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
        when {
            path == "/cat1.html" -> categoryPage(listOf(1, 2, 3, 1))
            path == "/cat2.html" -> categoryPage(listOf(4, 5, 6))
            path == "/dp/B0SMALL000" -> itemPage(7, "")
            path.startsWith("/dp/B00000000") -> itemPage(path.last().digitToInt(), "<!-- ${"p".repeat(800_000)} -->")
            else -> null
        }
    }
    val base = "http://127.0.0.1:${server.address.port}"

    fun hits(path: String) = hits[path]?.get() ?: 0

    override fun close() = server.stop(0)

    companion object {
        /** run the `main` of a tool as its user does, by the class that holds it */
        fun runMain(className: String) {
            Class.forName(className).getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        }
    }

    private fun categoryPage(items: List<Int>): String {
        val links = items.mapIndexed { k, i ->
            "<li vi='100 ${120 + 40 * k} 600 30'><a href='/dp/B00000000$i/ref=sr_1_$k?keywords=item' vi='100 ${120 + 40 * k} 400 30'>Item $i</a></li>"
        }.joinToString("\n")
        return "<html><head><title>Category</title></head><body vi='0 0 1280 1200'><ul id='items' vi='100 100 600 300'>\n$links\n</ul></body></html>"
    }

    /** seven short texts in the first screen, a long description, and a text far below */
    private fun itemPage(i: Int, padding: String): String {
        fun leaf(tag: String, x: Int, y: Int, w: Int, h: Int, text: String) = "<$tag vi='$x $y $w $h' tv0='$x $y $w $h'>$text</$tag>"
        return """<html><head><title>Item $i - Shop</title></head><body vi='0 0 1280 6000'>
            |<div id='header' vi='0 0 1280 80'>${leaf("span", 20, 20, 100, 30, "Home")}${leaf("span", 140, 20, 100, 30, "Shop")}</div>
            |<div id='product' vi='100 100 900 600'>${leaf("h1", 120, 120, 560, 40, "Item name number $i")}
            |<div vi='120 180 560 24'>${leaf("span", 120, 180, 80, 24, "Price:")}${leaf("span", 220, 180, 120, 24, "$${10 + i}.${i}0")}</div>
            |<div vi='120 220 560 24'>${leaf("span", 120, 220, 80, 24, "SKU:")}${leaf("span", 220, 220, 160, 24, "SKU-100$i")}</div>
            |${leaf("p", 120, 300, 560, 80, "Description of item $i, " + "word ".repeat(6))}</div>
            |${leaf("div", 20, 5000, 300, 30, "Copyright")}$padding
            |</body></html>""".trimMargin()
    }
}
