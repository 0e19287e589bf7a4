/*
 * Settings for connecting to a remote collection by URL and auth token. The defaults are a sync
 * batch of 40 and at least 20 non-blank fields.
 */
package ai.torrovo.scent.entities

data class ASSEConfig(
    var url: String = "",
    var authToken: String = "",
    var collection: String = "",
    var syncBatchSize: Int = 40,
    var minNumNonBlankFields: Int = 20,
)
