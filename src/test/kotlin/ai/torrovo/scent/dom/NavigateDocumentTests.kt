package ai.torrovo.scent.dom

import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.scent.dom.nodes.NavigateDocument
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * A page with two lists of ten links each, laid out side by side: the navigate document finds each
 * list as a component and makes one anchor group of its links, partitioned by host and url shape.
 * */
class NavigateDocumentTests {
    init {
        Level2FeatureCalculator.installFeatureCalculators()
    }

    @Test
    fun testPartitionTwoLinkLists() {
        val doc = requireNotNull(javaClass.getResourceAsStream("/dom/two-link-lists.html"))
            .use { Documents.parse(it, "UTF-8", "http://127.0.0.1/portal") }

        val navigateDocument = NavigateDocument(doc)
        navigateDocument.partition(HarvestOptions.UNSAFE)

        // the larger list first
        val groups = navigateDocument.anchorGroups
        assertEquals(listOf("list-b", "list-a"), groups.map { it.component?.element?.id() })
        groups.forEach { group ->
            assertEquals(10, group.size)
            val leaf = group.leafNodes().single()
            assertEquals(10, leaf.size)
        }
        assertEquals("a > 127.0.0.1 > /b/*", groups[0].leafNodes().single().path)
        assertEquals((1..10).map { "http://127.0.0.1/a/$it" }.toSet(), groups[1].urlStrings)
    }

    @Test
    fun testPartitionTwoLinkListsOfEqualArea() {
        val html = requireNotNull(javaClass.getResource("/dom/two-link-lists.html")).readText()
            .replace("vi=\"600 120 300 240\"", "vi=\"600 120 200 240\"")

        val navigateDocument = NavigateDocument(Documents.parse(html, "http://127.0.0.1/portal"))
        navigateDocument.partition(HarvestOptions.UNSAFE)

        // of equal areas, the upper list first
        assertEquals(listOf("list-b", "list-a"), navigateDocument.anchorGroups.map { it.component?.element?.id() })
    }
}
