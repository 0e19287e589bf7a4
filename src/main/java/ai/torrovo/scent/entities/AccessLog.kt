/*
 * Records one access: the auth token, the remote address and the query.
 */
package ai.torrovo.scent.entities

import java.time.Instant
import javax.persistence.Column
import javax.persistence.Id
import org.hibernate.annotations.CreationTimestamp
import org.hibernate.annotations.UpdateTimestamp
import org.springframework.data.mongodb.core.index.Indexed

/**
 * Both timestamps default to the moment of construction, with separate Instant.now() calls. A null
 * id means no identifier has been assigned.
 */
data class AccessLog(
    @Indexed var authToken: String,
    @Indexed var remoteAddr: String,
    @Column(length = 2047) var query: String,

    @Id var id: String? = null,
    @CreationTimestamp var createdAt: Instant = Instant.now(),
    @UpdateTimestamp var modifiedAt: Instant = Instant.now(),
)
