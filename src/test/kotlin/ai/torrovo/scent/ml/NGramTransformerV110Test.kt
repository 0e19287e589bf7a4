/*
 * Checks the column names and values an n-gram transformer produces from two points of two feature
 * columns each.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.jsoup.nodes.TextNode
import kotlin.test.Test
import kotlin.test.assertEquals

class NGramTransformerV110Test {
    @Test
    fun `each n-gram column is named for the gram and the column whose value it holds`() {
        val (a, b) = FeatureRegistry.featureNames.take(2)
        val transformer = NGramTransformerV110(2, Schema(listOf(Schema.Column(0, a), Schema.Column(1, b))))
        val schema = transformer.transformSchema()
        val node = TextNode("x")
        // Given 2 as its first argument and two points, the transformer yields a single row: the
        // first point fills the g0 columns and the second the g1 columns.
        val y = transformer.transform(listOf(NodePoint(node, doubleArrayOf(1.0, 2.0)), NodePoint(node, doubleArrayOf(3.0, 4.0)))).single()

        val values = schema.columns.associate { it.name to y.dataRef[it.index] }
        assertEquals(mapOf("$a-g0" to 1.0, "$b-g0" to 2.0, "$a-g1" to 3.0, "$b-g1" to 4.0), values)
    }
}
