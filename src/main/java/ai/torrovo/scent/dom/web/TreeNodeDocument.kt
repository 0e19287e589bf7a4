package ai.torrovo.scent.dom.web

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.scent.common.web.GeoAnchor
import org.jsoup.nodes.Element

/**
 * A category page seen as a node of a category tree. The page shows the tree as nested lists of
 * links (`ul > li > a`, a subcategory list inside the `li` of its category); the category of the
 * page is the one whose link points to [url].
 * */
class TreeNodeDocument(val url: String, val document: FeaturedDocument) {
    /** The anchor of the page's own category in the tree, if the page shows one */
    private val selectedAnchorElement: Element? by lazy {
        document.select("li > a[href]").firstOrNull { sameUrl(it.absUrl("href"), url) }
    }

    /** The tree around the page's category, null if the page shows no tree */
    val categoryTreeFragmentOrNull: CategoryTreeFragment? by lazy {
        selectedAnchorElement?.parent()?.let { CategoryTreeFragment(it) }
    }

    /** The page's category: its anchor and whether it is at the top of the tree */
    val navigationTreeFragment: NavigationTreeFragment by lazy {
        val a = selectedAnchorElement
        if (a == null) {
            NavigationTreeFragment(GeoAnchor(url, document.title), true)
        } else {
            NavigationTreeFragment(GeoAnchor(a.absUrl("href"), a.cleanText), a.parents().none { it !== a.parent() && it.tagName() == "li" })
        }
    }

    private fun sameUrl(a: String, b: String) = a.trimEnd('/') == b.trimEnd('/')
}

/**
 * The item of the page's category ([selectedItem], an `li`) in its list.
 * */
class CategoryTreeFragment(val selectedItem: Element) {
    class State(val isOK: Boolean, val message: String)

    /** The list of subcategories inside the category's item */
    val subcategoryTreeElementOrNull: Element? get() = selectedItem.children().firstOrNull { it.tagName() in listOf("ul", "ol") }

    /**
     * The anchors of the sibling categories (the category's own included) and the list of
     * subcategories, if any.
     * */
    val siblingCategoryElements: List<Element>
        get() {
            val siblings = selectedItem.parent()?.children()?.filter { it.tagName() == "li" } ?: listOf(selectedItem)
            return siblings.mapNotNull { li -> li.children().firstOrNull { it.tagName() == "a" } } +
                    listOfNotNull(subcategoryTreeElementOrNull)
        }

    /**
     * Checks that the tree is the one of the category named [text].
     * */
    fun validate(text: String): State {
        val name = selectedItem.children().firstOrNull { it.tagName() == "a" }?.cleanText ?: ""
        return if (name.equals(text.trim(), ignoreCase = true)) {
            State(true, "OK")
        } else {
            State(false, "The category tree is of <$name>, not of <$text> | ${selectedItem.baseUri()}")
        }
    }
}

/**
 * The anchor of a page's category and whether the category is at the top of the tree.
 * */
class NavigationTreeFragment(val selectedAnchor: GeoAnchor, val isTop: Boolean)
