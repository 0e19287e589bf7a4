package ai.torrovo.pulsar.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import org.apache.commons.math3.linear.ArrayRealVector
import org.jsoup.nodes.Node
import kotlin.reflect.KProperty

/**
 * A node property kept in the node's variables under the property's name, computed by [initializer]
 * on first read.
 * */
class NodeField<T>(val initializer: (Node) -> T) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Node, property: KProperty<*>): T {
        val variables = thisRef.extension.variables
        return if (variables.containsKey(property.name)) {
            variables[property.name] as T
        } else {
            initializer(thisRef).also { variables[property.name] = it }
        }
    }

    operator fun setValue(thisRef: Node, property: KProperty<*>, value: T) {
        thisRef.extension.variables[property.name] = value
    }
}

fun <T> field(initializer: (Node) -> T) = NodeField(initializer)

/**
 * A nullable node property kept in the node's variables under the property's name, null until set.
 * */
class NullableMapField<T> {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Node, property: KProperty<*>): T? {
        return thisRef.extension.variables[property.name] as T?
    }

    operator fun setValue(thisRef: Node, property: KProperty<*>, value: T?) {
        if (value == null) {
            thisRef.extension.variables.remove(property.name)
        } else {
            thisRef.extension.variables[property.name] = value
        }
    }
}

/**
 * A node property kept in the node's variables under the property's name; it must be set before
 * it is read.
 * */
class MapField<T> {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Node, property: KProperty<*>): T {
        val variables = thisRef.extension.variables
        require(variables.containsKey(property.name)) { "Variable ${property.name} is not set" }
        return variables[property.name] as T
    }

    operator fun setValue(thisRef: Node, property: KProperty<*>, value: T) {
        thisRef.extension.variables[property.name] = value
    }
}

/**
 * Reads a feature of a node, 0 if the node's features are not calculated.
 * */
fun Node.getFeature(key: Int): Double {
    val features = extension.features
    return if (key < features.dimension) features.getEntry(key) else 0.0
}

/**
 * Sets a feature of a node, making its vector full size first if need be.
 * */
fun Node.setFeature(key: Int, value: Double) {
    val ext = extension
    if (key >= ext.features.dimension) {
        val dimension = maxOf(FeatureRegistry.dimension, key + 1)
        ext.features = ext.features.append(ArrayRealVector(dimension - ext.features.dimension))
    }
    ext.features.setEntry(key, value)
}

fun Node.setFeature(key: Int, value: Int) = setFeature(key, value.toDouble())

/**
 * A node property backed by the feature of [key], as an Int.
 * */
class IntFeature(val key: Int) {
    operator fun getValue(thisRef: Node, property: KProperty<*>): Int = thisRef.getFeature(key).toInt()

    operator fun setValue(thisRef: Node, property: KProperty<*>, value: Int) = thisRef.setFeature(key, value.toDouble())
}

/**
 * A node property backed by the feature of [key].
 * */
class DoubleFeature(val key: Int) {
    operator fun getValue(thisRef: Node, property: KProperty<*>): Double = thisRef.getFeature(key)

    operator fun setValue(thisRef: Node, property: KProperty<*>, value: Double) = thisRef.setFeature(key, value)
}
