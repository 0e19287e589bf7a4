/*
 * Stores an auth token and remote address pair as one denied entry, with creation and modification
 * times.
 */
package ai.torrovo.scent.entities

import java.time.Instant

import javax.persistence.Id

import org.hibernate.annotations.CreationTimestamp
import org.hibernate.annotations.UpdateTimestamp
import org.springframework.data.mongodb.core.index.CompoundIndex
import org.springframework.data.mongodb.core.index.Indexed

/**
 * The compound index serves lookups on token and address together, while each field also has its
 * own index.
 */
@CompoundIndex(name = "authToken_remoteAddr", def = "{'authToken': 1, 'remoteAddr': 1}")
data class DeniedUser(
        @Indexed
        var authToken: String,
        @Indexed
        var remoteAddr: String,
        @Id
        var id: String? = null,
        @CreationTimestamp
        var createdAt: Instant = Instant.now(),
        @UpdateTimestamp
        var modifiedAt: Instant = Instant.now(),
)
