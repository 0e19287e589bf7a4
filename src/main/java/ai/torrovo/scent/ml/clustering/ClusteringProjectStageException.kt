/*
 * Stage-related subtype that forwards message, id and cause unchanged to
 * ClusteringProjectException.
 */
package ai.torrovo.scent.ml.clustering

open class ClusteringProjectStageException(
    message: String? = null,
    id: String? = null,
    cause: Throwable? = null
) : ClusteringProjectException(message, id, cause) {
    constructor(cause: Throwable?) : this(null, null, cause)
    constructor(message: String?, cause: Throwable) : this(message, null, cause)
}
