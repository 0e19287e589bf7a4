package ai.torrovo.scent.ml.semisupervised

import ai.torrovo.scent.ml.NodePoint
import org.jsoup.nodes.Element
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SemiKMeansTest {
    private fun point(page: String, x: Double, y: Double) = NodePoint(Element("div").attr("page", page), doubleArrayOf(x, y))

    private val samePage = { a: NodePoint, b: NodePoint -> a.node.attr("page") == b.node.attr("page") }

    @Test
    fun `seeded k-means groups made-up points by blob`() {
        val centers = listOf(0.0 to 0.0, 10.0 to 0.0, 0.0 to 10.0)
        val offsets = listOf(0.3 to 0.1, -0.2 to 0.4, 0.1 to -0.3, -0.4 to -0.2)
        // page i holds one point of each blob
        val points = offsets.flatMapIndexed { i, (dx, dy) -> centers.map { (cx, cy) -> point("p$i", cx + dx, cy + dy) } }
        // seeds from the first page, given in another order than the blobs
        val seeds = listOf(points[2], points[0], points[1])

        val kmeans = SemiKMeans(SKMOptions(enableCannotLinks = true, cannotLink = samePage)).fit(points, seeds)

        points.forEachIndexed { i, _ -> assertEquals(listOf(1, 2, 0)[i % 3], kmeans.labels[i], "point $i") }
        assertEquals(0, kmeans.numLonely)
        // the centroid of blob (10, 0) is the mean of its points
        assertEquals(10.0 - 0.05, kmeans.centroids[2].getEntry(0), 1e-9)
        assertEquals(0.0, kmeans.centroids[2].getEntry(1), 1e-9)
        assertTrue(kmeans.distortion > 0.0 && kmeans.epochs <= SKMOptions.default.maxEpochs)
    }

    @Test
    fun `a cannot-link moves a point to the next cluster, or is decayed or abandoned when every cluster breaks it`() {
        val a1 = point("a", 0.0, 0.0)
        val a2 = point("a", 0.5, 0.0)
        val b1 = point("b", 0.2, 0.0)
        val far = point("c", 20.0, 0.0)

        // a2 is nearest to a1's cluster, but a1 is on the same page
        val twoSeeds = SemiKMeans(SKMOptions(enableCannotLinks = true, cannotLink = samePage))
            .fit(listOf(a1, a2, b1, far), listOf(a1, far))
        assertEquals(listOf(0, 1, 0, 1), twoSeeds.labels.toList())

        // with one cluster only, DECAY still takes it and ABANDON leaves a2 lonely
        val decay = SemiKMeans(SKMOptions(enableCannotLinks = true, cannotLink = samePage,
            constraintViolationPolicy = ConstraintViolationPolicy.DECAY)).fit(listOf(a1, a2, b1), listOf(a1))
        assertEquals(listOf(0, 0, 0), decay.labels.toList())

        val abandon = SemiKMeans(SKMOptions(enableCannotLinks = true, cannotLink = samePage,
            constraintViolationPolicy = ConstraintViolationPolicy.ABANDON)).fit(listOf(a1, a2, b1), listOf(a1))
        assertEquals(listOf(0, -1, 0), abandon.labels.toList())
        assertEquals(1, abandon.numLonely)
    }
}
