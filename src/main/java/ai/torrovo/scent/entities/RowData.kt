/*
 * Holds a scraped row's title, location and URL, plus runtime-only context.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.OpenMapTable
import com.fasterxml.jackson.annotation.JsonIgnore
import org.jsoup.nodes.Element

data class RowData(
    var title: String = "",
    var location: String = "",
    var normalizedUrl: String? = null,
) {
    /**
     * Declared in the body, these fields are left out of equals, hashCode and copy; JsonIgnore
     * also drops them from JSON.
     */
    @Transient
    @JsonIgnore
    var pid: Int = 0

    @Transient
    @JsonIgnore
    var ownerTable: OpenMapTable? = null

    @Transient
    @JsonIgnore
    var component: Element? = null

    @Transient
    @JsonIgnore
    var exportPath: String = ""

    @Transient
    @JsonIgnore
    var tilePath: String = ""

    @Transient
    @JsonIgnore
    var entityPath: String = ""

    companion object {
        @Transient
        @JsonIgnore
        val EMPTY = RowData()
    }
}
