/*
 * Clusters the components, then the tiles, of a corpus of visual documents. Call run() once; it
 * fills componentClusterGroups with at most one group and tileClusterGroups with one group per
 * component cluster that yields tiles, and returns the runner so the results can be read straight
 * away. Each component cluster's points become the source of its tile clustering, and its seed
 * component supplies the tile seeds. Both steps standardize the encoded points first, and
 * collectTiles marks every tile it finds with its owning component as a side effect.
 */
package ai.torrovo.scent.ml.semisupervised

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.scent.analysis.corpus.VisualDocument
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.node.ext.isTile
import ai.torrovo.scent.dom.nodes.node.ext.ownerComponent
import ai.torrovo.scent.entities.ClusterTaskStatus
import ai.torrovo.scent.entities.NodeClusterGroupMetrics
import ai.torrovo.scent.ml.BasicNGramNodeEncoderV112x
import ai.torrovo.scent.ml.EncodeOptions
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.NodePointEncoder
import ai.torrovo.scent.ml.Standardizer
import ai.torrovo.scent.ml.unsupervised.ComponentCluster
import ai.torrovo.scent.ml.unsupervised.ComponentClusterGroup
import ai.torrovo.scent.ml.unsupervised.TileCluster
import ai.torrovo.scent.ml.unsupervised.TileClusterGroup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor
import java.time.Duration
import java.time.Instant

/**
 * Clusters the nodes of the qualified documents of a corpus in two steps.
 *
 * 1. Components: the enabled components of all documents are clustered with one seed per component of the
 *    document that has the most components; two components of one page never share a cluster. Clusters that
 *    cover less than half the documents are dropped. Documents without components take their body as the only one.
 * 2. Tiles: for each component cluster, the tiles inside its components are encoded as n-grams (the tile, its
 *    parent and the parent's siblings) and clustered with the tiles of the seed component as seeds; two tiles of
 *    one page never share a cluster unless options.polysemous. Each tile cluster is a field, each group a table.
 * */
class NodeClusterRunner(
    val documents: List<VisualDocument>,
    val options: HarvestOptions
) {
    private val logger = getLogger(NodeClusterRunner::class)

    val componentClusterGroups = mutableListOf<ComponentClusterGroup>()
    val tileClusterGroups = mutableListOf<TileClusterGroup>()

    fun run(): NodeClusterRunner {
        // An empty corpus returns with both lists empty; clusterComponents also depends on this,
        // because its `!!` on the largest document would throw on an empty list.
        if (documents.isEmpty()) {
            return this
        }

        val componentGroup = clusterComponents()
        // The group is empty when every cluster scored below 0.5 or was removed as an outlier;
        // tile clustering is then skipped entirely.
        if (componentGroup.isEmpty()) {
            logger.warn("No component cluster in {} documents", documents.size)
            return this
        }
        componentClusterGroups.add(componentGroup)

        // Names follow the index in the filtered group, so "c0" is the first surviving component
        // cluster and not necessarily seed 0. Null results (too few tiles, or a seed without
        // tiles) and empty groups are skipped.
        componentGroup.clusters.forEachIndexed { i, cluster ->
            clusterTiles("c$i", cluster)?.takeIf { it.isNotEmpty() }?.let { tileClusterGroups.add(it) }
        }
        // Puts the best-scoring table first.
        tileClusterGroups.sortByDescending { it.score }

        logger.info("Found {} component clusters and {} tile cluster groups in {} documents",
            componentGroup.size, tileClusterGroups.size, documents.size)
        return this
    }

    private fun clusterComponents(): ComponentClusterGroup {
        // The body fallback means every document contributes at least one element, so no document
        // is missing from the clustering.
        val componentsOfDocuments = documents.map { doc ->
            doc.components.filter { it.isEnabled }.map { it.element }.ifEmpty { listOf(doc.body) }
        }
        val elements = componentsOfDocuments.flatten()
        // The component encoder uses default EncodeOptions rather than options.nGram.
        val points = standardize(NodePointEncoder(EncodeOptions()).encode(elements))
        val pointsByNode = points.associateBy { it.node }
        // k is the number of components of the largest document; on a tie maxByOrNull takes the
        // first such document. Elements that the encoder gave no point for are dropped from the
        // seeds.
        val seeds = componentsOfDocuments.maxByOrNull { it.size }!!.mapNotNull { pointsByNode[it] }

        val kmeans = SemiKMeans(SKMOptions(
            enableCannotLinks = true,
            constraintViolationPolicy = ConstraintViolationPolicy.ABANDON,
            polysemous = false,
            cannotLink = { a, b -> a.node.ownerDocument() === b.node.ownerDocument() },
            nGram = options.nGram,
            measure = options.measure
        )).fit(points, seeds)
        // Each label is a seed index, and a cluster's score is the share of documents it covers.
        // With 10 documents, a cluster drawn from 4 of them scores 0.4 and is dropped.
        val clusters = seeds.indices.map { label ->
            ComponentCluster(kmeans.centroids[label], seeds[label], label).also {
                it.points.addAll(kmeans.pointsOf(points, label))
                // This must come before estimate(): without documents, the score would divide by
                // the cluster's own document count and always be 1.0.
                it.documents = documents
                it.estimate()
            }
        }.filter { it.score >= 0.5 }

        val group = ComponentClusterGroup("components", clusters, documents, options)
        return if (options.allowOutliers) group else group.removeOutliers()
    }

    private fun clusterTiles(name: String, componentCluster: ComponentCluster): TileClusterGroup? {
        val startTime = Instant.now()
        // Non-Element nodes among the points are ignored.
        val components = componentCluster.points.mapNotNull { it.node as? Element }
        val tiles = components.flatMap { collectTiles(it) }
        val seedTiles = collectTiles(componentCluster.seed.node as Element).toSet()
        // Fewer than two tiles cannot be clustered, and without seed tiles there would be no
        // centroids, so null is returned.
        if (tiles.size < 2 || seedTiles.isEmpty()) {
            return null
        }

        val encoder = BasicNGramNodeEncoderV112x(EncodeOptions(nGram = options.nGram))
        val points = standardize(encoder.encode(tiles))
        // Seeds keep the order of the points, so the tile count of the seed component sets k.
        val seeds = points.filter { it.node in seedTiles }

        val kmeans = SemiKMeans(createSKMOptions(ConstraintViolationPolicy.ABANDON)).fit(points, seeds)
        // Unlike components, tile clusters are kept whatever their score, as long as they are not
        // empty.
        val clusters = seeds.indices.map { label ->
            TileCluster(kmeans.centroids[label], seeds[label], label, options.measure).also {
                it.points.addAll(kmeans.pointsOf(points, label))
                it.documents = documents
                it.estimate()
            }
        }.filter { it.isNotEmpty() }

        val group = TileClusterGroup(name, clusters, options)
        val time = Duration.between(startTime, Instant.now())
        // The task counts as converged when it took fewer epochs than the default maxEpochs.
        group.clusterTaskStatus = ClusterTaskStatus(name, points.size, seeds.size, clusters.size,
            kmeans.numLonely, kmeans.epochs, kmeans.epochs < SKMOptions.default.maxEpochs, time)
        group.metrics = createMetrics(name, componentCluster, group, kmeans, points.size, time)
        return group
    }

    /**
     * Pre-order traversal collects every tile in the subtree, including the component itself and
     * nested tiles. It also overwrites ownerComponent, so the last call on a node decides its
     * owner.
     */
    private fun collectTiles(component: Element): List<Node> {
        val tiles = mutableListOf<Node>()
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                if (node.isTile()) {
                    node.ownerComponent = component
                    tiles.add(node)
                }
            }
        }, component)
        return tiles
    }

    /**
     * Standardize the points in place, each feature to zero mean and unit deviation.
     * */
    private fun standardize(points: List<NodePoint>): List<NodePoint> {
        // A single point has no spread to scale by, so it is returned unchanged.
        if (points.size < 2) {
            return points
        }
        val standardizer = Standardizer()
        standardizer.fit(points)
        return standardizer.transform(points)
    }

    private fun createSKMOptions(policy: ConstraintViolationPolicy): SKMOptions {
        return SKMOptions(
            enableCannotLinks = !options.polysemous,
            constraintViolationPolicy = policy,
            polysemous = options.polysemous,
            cannotLink = { a, b -> a.node.ownerDocument() === b.node.ownerDocument() },
            nGram = options.nGram,
            measure = options.measure
        )
    }

    private fun createMetrics(
        name: String, componentCluster: ComponentCluster, group: TileClusterGroup,
        kmeans: SemiKMeans, numPoints: Int, time: Duration
    ): NodeClusterGroupMetrics {
        val rect = componentCluster.seed.node.rectangle
        // The number of tile points that fall in clusters whose F1 reaches options.fineF1Rate.
        val numFineVectors = group.clusters.filter { it.confuseMatrix.f1 >= options.fineF1Rate }.sumOf { it.size }
        // sqrA is the side of a square with the seed's area: 300×200 gives sqrt(60000) ≈ 244.9,
        // stored as 244. fvr is nfv/nv, for example 30 of 120 gives 0.25, and it is 0 when there
        // are no points.
        return NodeClusterGroupMetrics(
            taskName = name,
            x = rect.x, y = rect.y, w = rect.width, h = rect.height,
            sqrA = Math.sqrt(1.0 * rect.width * rect.height).toInt(),
            sd = kmeans.k, nd = numPoints, nly = kmeans.numLonely,
            ni = kmeans.numIterations, ep = kmeans.epochs, time = time,
            distort = kmeans.distortion,
            microR = group.microR, microP = group.microP, microF1 = group.microF1,
            score = String.format("%.4f", group.score),
            nf = group.size, nff = group.numFineFields, ffr = group.fineFieldRate,
            nc = componentCluster.size, nv = numPoints, nfv = numFineVectors,
            fvr = if (numPoints == 0) 0.0 else 1.0 * numFineVectors / numPoints
        )
    }
}
