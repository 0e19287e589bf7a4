/*
 * Pairs an entity with its key of any type, as one value.
 */
package ai.torrovo.scent.entities

data class Saved<K, E>(
    val id: K,
    val entity: E
)
