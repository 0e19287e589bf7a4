package ai.torrovo.pulsar.dom.features

import ai.torrovo.pulsar.dom.features.defined.*
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The registered node features, ordered by key. The core registers its own primary features; a
 * higher level registers its features once, after which [dimension] is the size of each node's
 * feature vector.
 * */
object FeatureRegistry {
    val registeredFeatures: MutableList<NodeFeature> = CopyOnWriteArrayList(listOf(
        NodeFeature(TOP, "top"),
        NodeFeature(LEFT, "left"),
        NodeFeature(WIDTH, "width"),
        NodeFeature(HEIGHT, "height"),
        NodeFeature(CH, "char"),
        NodeFeature(TN, "txt_nd"),
        NodeFeature(IMG, "img"),
        NodeFeature(A, "a"),
        NodeFeature(SIB, "sibling"),
        NodeFeature(C, "child"),
        NodeFeature(DEP, "dep"),
        NodeFeature(SEQ, "seq"),
        NodeFeature(DNS, "txt_dns", true, 4)
    ))

    val dimension: Int get() = registeredFeatures.size

    @get:JvmName("featureNameList")
    val featureNames: List<String> get() = registeredFeatures.map { it.name }

    fun getFeatureNames(): List<String> = featureNames

    val featureKeys: List<Int> get() = registeredFeatures.map { it.key }

    val primaryFeatures: List<NodeFeature> get() = registeredFeatures.filter { it.isPrimary }

    val primaryFeatureNames: List<String> get() = primaryFeatures.map { it.name }

    val primaryFeatureKeys: List<Int> get() = primaryFeatures.map { it.key }

    val featureNamesToKeys: Map<String, Int> get() = registeredFeatures.associate { it.name to it.key }

    val featureKeysToNames: Map<Int, String> get() = registeredFeatures.associate { it.key to it.name }

    val primaryFeatureNamesToKeys: Map<String, Int> get() = primaryFeatures.associate { it.name to it.key }

    /**
     * Registers features whose keys follow the registered ones; a feature already registered is
     * skipped, so registering twice changes nothing.
     * */
    @Synchronized
    fun register(features: Iterable<NodeFeature>) {
        features.filter { f -> registeredFeatures.none { it.key == f.key } }.forEach {
            require(it.key == dimension) { "Feature ${it.name} has key ${it.key}, expected $dimension" }
            registeredFeatures.add(it)
        }
    }

    fun getFeature(key: Int): NodeFeature = registeredFeatures[key]
}
