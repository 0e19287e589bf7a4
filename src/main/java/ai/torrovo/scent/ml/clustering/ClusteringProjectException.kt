/*
 * Base runtime exception for clustering project failures, optionally carrying the project id
 * alongside message and cause.
 */
package ai.torrovo.scent.ml.clustering

open class ClusteringProjectException(
    message: String? = null,
    val id: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause) {
    constructor(cause: Throwable?) : this(null, null, cause)
    constructor(message: String?, cause: Throwable) : this(message, null, cause)
}
