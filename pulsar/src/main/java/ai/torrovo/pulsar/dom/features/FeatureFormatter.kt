package ai.torrovo.pulsar.dom.features

import org.apache.commons.math3.linear.RealVector
import java.util.Locale

/**
 * Formats node features as "name:value" pairs.
 * */
object FeatureFormatter {
    /**
     * An integer feature is shown without decimals, a float feature with its scale of decimals,
     * trailing zeros dropped.
     * */
    fun formatValue(key: Int, value: Double): String {
        val scale = FeatureRegistry.registeredFeatures.getOrNull(key)?.scale ?: 0
        return if (scale == 0) {
            Math.round(value).toString()
        } else {
            String.format(Locale.ROOT, "%.${scale}f", value).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Formats the given features; zero features are left out.
     * */
    fun format(features: RealVector, keys: Iterable<Int>): StringBuilder {
        val sb = StringBuilder()
        keys.filter { it < features.dimension }.forEach { key ->
            val value = features.getEntry(key)
            if (value != 0.0) {
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append(FeatureRegistry.getFeature(key).name).append(':').append(formatValue(key, value))
            }
        }
        return sb
    }

    /**
     * Formats the given variables; missing ones are left out.
     * */
    fun format(variables: Map<String, Any?>, names: List<String>): StringBuilder {
        val sb = StringBuilder()
        names.forEach { name ->
            val value = variables[name] ?: return@forEach
            if (sb.isNotEmpty()) sb.append(' ')
            val v = if (value is Double) String.format(Locale.ROOT, "%.4f", value).trimEnd('0').trimEnd('.') else value.toString()
            sb.append(name).append(':').append(v)
        }
        return sb
    }
}
