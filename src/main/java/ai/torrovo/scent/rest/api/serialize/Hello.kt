/*
 * Wraps a single immutable message string in a data class.
 */
package ai.torrovo.scent.rest.api.serialize

data class Hello(
        val message: String
)
