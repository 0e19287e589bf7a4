/*
 * Holds two read-only strings, vi and label, compared by value through the data class's generated
 * equality.
 */
package ai.torrovo.scent.rest.api.serialize

data class Annotation(val vi: String, val label: String)
