/*
 * Defines an ordered set of named feature columns for a model. Construction fails unless each
 * column sits at its own index and its name resolves to a registered feature key. The dimension is
 * the column count.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.features.FeatureRegistry

/**
 * The names of arguments for a SCENT model
 * */
class Schema(val columns: List<Column> = defaultColumns) {
    data class Column(val index: Int = 0, val name: String = "", val type: Int = 0) {
        val isPrimary = FeatureRegistry.featureNames.contains(name)
        /**
         * This is the text before the first DELIMITER, so "x-2" yields "x", and a name without the
         * delimiter is kept whole. The lookup below throws if no key matches.
         */
        val primaryName = name.substringBefore(Companion.DELIMITER)
        val primaryKey = FeatureRegistry.featureNamesToKeys[primaryName]
                ?: throw IllegalStateException("Non-primary feature name $name is not supported")

        override fun toString(): String {
            return name
        }
    }

    init {
        columns.forEachIndexed { i, column ->
            require(i == column.index)
            require(column.primaryKey in FeatureRegistry.featureKeysToNames.keys)
        }
    }

    val dimension = columns.size

    override fun toString(): String {
        return columns.joinToString { it.name }
    }

    companion object {
        val defaultColumns = FeatureRegistry.featureNames.mapIndexed { index, name -> Column(index, name) }
        const val DELIMITER = "-"
    }
}
