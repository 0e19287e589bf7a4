/*
 * Holds one user record keyed by id, with the client address and creation time marked for
 * indexing.
 */
package ai.torrovo.scent.entities

import java.time.Instant

import javax.persistence.Id

import org.hibernate.annotations.CreationTimestamp
import org.hibernate.annotations.UpdateTimestamp
import org.springframework.data.mongodb.core.index.Indexed

/**
 * Omitted arguments default to status 200, a new UserProfile, and both timestamps set at
 * construction.
 */
data class User(
        @Id
        var id: String,

        @Indexed
        var remoteAddr: String,

        var statusCode: Int = 200,

        val profile: UserProfile = UserProfile(),

        @Indexed
        @CreationTimestamp
        var createdAt: Instant = Instant.now(),

        @UpdateTimestamp
        var modifiedAt: Instant = Instant.now(),
)
