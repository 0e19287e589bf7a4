package ai.torrovo.pulsar.dom.features

import ai.torrovo.pulsar.dom.features.defined.N
import java.util.concurrent.atomic.AtomicInteger

/**
 * A node feature: its key is its index into the node's feature vector.
 * A feature of scale 0 is an integer, a feature of scale n > 0 a float shown with n decimals.
 * */
data class NodeFeature(
    val key: Int,
    val name: String,
    val isPrimary: Boolean = true,
    val scale: Int = 0
) {
    companion object {
        private val keyGenerator = AtomicInteger(N)

        /**
         * Takes the next free key; higher level features are defined by reading it once each.
         * */
        val incKey: Int get() = keyGenerator.getAndIncrement()

        /**
         * The next key to take, which is the number of keys taken so far.
         * */
        val currentKey: Int get() = keyGenerator.get()

        /**
         * The key of a registered feature, throws if no feature has the name.
         * */
        fun getKey(name: String): Int {
            return FeatureRegistry.featureNamesToKeys[name]
                ?: throw IllegalArgumentException("Unknown feature $name")
        }
    }
}
