package ai.torrovo.scent.common

import ai.torrovo.pulsar.persist.WebPage

/** metadata keys of the ML labels of a page start with this, followed by the `vi` of the labelled node */
private const val ML_LABEL_PREFIX = "mlLabel:"

/**
 * The ML labels of the nodes of this page, by the `vi` attribute of the node; null if there is none.
 */
val WebPage.mlLabels: Map<String, String>?
    get() = metadata.filterKeys { it.startsWith(ML_LABEL_PREFIX) }.mapKeys { it.key.removePrefix(ML_LABEL_PREFIX) }
        .takeIf { it.isNotEmpty() }

fun WebPage.addMLLabel(vi: String, label: String) {
    metadata[ML_LABEL_PREFIX + vi] = label
}

fun WebPage.removeMLLabel(vi: String): String? = metadata.remove(ML_LABEL_PREFIX + vi)

fun WebPage.clearMLLabels() {
    metadata.keys.removeIf { it.startsWith(ML_LABEL_PREFIX) }
}
