/*
 * Pairs a fixed auth token with a reassignable uuid.
 */
package ai.torrovo.scent.rest.api.serialize

data class HarvestStatusRequest(
    val authToken: String,
    var uuid: String
)
