/*
 * Identifies a harvest task by portal URL, anchor group path and component, rendered as one string
 * key.
 */
package ai.torrovo.scent.entities

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.persistence.Transient

data class HarvestTaskKey(
    var portalUrl: String = "",
    var anchorGroupPath: String = "",
    var component: String = "") {

    override fun toString(): String {
        // Empty parts keep both separators, so default fields yield just two separators.
        return portalUrl + KEY_SEPARATOR + anchorGroupPath + KEY_SEPARATOR + component
    }

    companion object {
        @Transient
        @JsonIgnore
        const val KEY_SEPARATOR = "\t^^^^\t"
    }
}
