/*
 * One-hot encodes the schema columns whose primary key appears in featureKeys and passes all other
 * columns through unchanged. fit counts the integer values seen in each such column and gives each
 * distinct value a position. transformSchema then widens each such column into one output column
 * per distinct value, and transform writes weight at the matched position. The calls must run in
 * that order, because transform sizes its output from outputSchema and looks values up in maps.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.math.vectors.get
import org.apache.commons.math3.exception.MathArithmeticException
import org.apache.commons.math3.exception.util.LocalizedFormats

open class OneHotEncoder(
    val featureKeys: IntArray,
    schema: Schema = Schema(),
    private var weight: Double = 1.0,
    verbose: Boolean = false
) : FeatureTransformer(schema, verbose) {
    /**
     * record frequencies for categorical columns
     * */
    val frequencies = Array(featureKeys.size) { Frequency<Int>() }
    /**
     * record map from index to category
     * */
    val maps = Array(featureKeys.size) { HashMap<Int, Int>() }

    /**
     * frequencies and maps are indexed by position t within featureKeys, not by column index;
     * calling fit again adds to the existing counts and rewrites the positions from the combined
     * set of values.
     */
    override fun fit(xs: List<NodePoint>) {
        if (featureKeys.isEmpty()) return

        schema.columns.forEachIndexed { j, c ->
            require(j == c.index)
            // Non-primary columns, and primary keys not in featureKeys, give t = -1 and are left
            // out of the counts.
            val t = if (c.isPrimary) featureKeys.indexOf(c.primaryKey) else -1
            if (t >= 0) {
                // Values are truncated to Int, so 2.7 and 2.0 both count as category 2.
                xs.forEach { x -> frequencies[t].add(x[j].toInt()) }
                // do not use sorted, which will change the order
                frequencies[t].elementSet().forEachIndexed { index, nominal ->
                    maps[t][nominal] = index
                }
            }
        }

        if (verbose) {
            frequencies.forEachIndexed { t, freq ->
                val key = featureKeys[t]
                println("OneHotEncoder: feature key: $key name: ${schema.columns[key]} frequency size: ${freq.elementSet().size} frequency:$freq")
            }
            maps.forEachIndexed { t, map ->
                val key = featureKeys[t]
                println("feature key: $key name: ${schema.columns[key]} map to:$map")
            }
        }
    }

    override fun transformSchema(): Schema {
        if (featureKeys.isEmpty()) {
            outputSchema = schema
        }

        val outputColumns = mutableListOf<Schema.Column>()
        var j = 0
        schema.columns.forEachIndexed { i, c ->
            require(i == c.index)
            val name = c.name
            val t = if (c.isPrimary) featureKeys.indexOf(c.primaryKey) else -1
            if (t >= 0) {
                // Example: if fit saw the values 5, 9 and 3 in column tag, size is 3, so the
                // output gets tag-h0, tag-h1 and tag-h2 at j, j+1 and j+2, and every later column
                // shifts by 2.
                val size = frequencies[t].elementSet().size
                repeat(size) {
                    outputColumns.add(Schema.Column(j + it, "$name-h$it"))
                }
                j += size
            } else {
                outputColumns.add(Schema.Column(j++, c.name, c.type))
            }
        }
        outputSchema = Schema(outputColumns)
        return outputSchema
    }

    override fun transform(x: NodePoint): NodePoint {
        if (featureKeys.isEmpty()) return x

        require(x.dimension == schema.columns.size)
        val y = DoubleArray(outputSchema.dimension)

        var i = 0
        schema.columns.forEachIndexed { j, c ->
            require(j == c.index)
            val t = if (c.isPrimary) featureKeys.indexOf(c.primaryKey) else -1
            if (t >= 0) {
                val v = x[j].toInt()
                // A value not seen during fit has no position and raises MathArithmeticException
                // instead of producing an all-zero block.
                val hot = maps[t][v] ?: throw MathArithmeticException(LocalizedFormats.INDEX, v)
                val size = frequencies[t].elementSet().size
                require(hot < size)
                // Only the matched slot is set, and the rest of the block stays 0.0 from the
                // DoubleArray; with weight 1.0, a value at position 1 in a 3-wide block starting
                // at i = 4 sets y[5] = 1.0.
                y[i + hot] = 1.0 * weight
                i += size
            } else {
                y[i++] = x[j]
            }
        }

        // The walk must end exactly at outputSchema's width, so transformSchema must have been
        // computed from this schema and the fitted frequencies.
        require(i == outputSchema.dimension)
        return NodePoint(x.node, y)
    }
}
