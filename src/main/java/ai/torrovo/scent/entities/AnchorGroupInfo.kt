/*
 * Records how many anchors a CSS selector matched under a configured URL, at a given group path.
 */
package ai.torrovo.scent.entities

import java.time.Instant
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate

data class AnchorGroupInfo(
    var configuredUrl: String = "",
    var cssSelector: String = "",
    var anchorGroupPath: String = "",
    var nAnchors: Int = 0,
) {
    /**
     * Declared in the class body rather than the constructor, so id and the timestamps are left
     * out of equals, hashCode, copy and toString.
     */
    @Id
    var id: String? = null

    /**
     * Defaults to the time of construction unless auditing or a caller sets it.
     */
    @CreatedDate
    var createdAt: Instant = Instant.now()

    @LastModifiedDate
    var modifiedAt: Instant = Instant.now()
}
