package ai.torrovo.scent.entities

/**
 * What a user tells about itself; kept inside the user's document. Nothing is required.
 */
data class UserProfile(
    var displayName: String? = null,
)
