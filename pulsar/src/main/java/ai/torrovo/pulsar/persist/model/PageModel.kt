package ai.torrovo.pulsar.persist.model

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

/** A group of named fields extracted from a page. */
class FieldGroup(val fields: Map<String, String?>) {
    /** a copy of the fields that have a value */
    val fieldsCopy: Map<String, String> get() = fields.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
}

/** The fields extracted from a page, in groups; stored with the page as a JSON list of objects. */
class PageModel(val boxedFieldGroups: List<FieldGroup>) {
    val numFields get() = boxedFieldGroups.sumOf { it.fields.size }
    val numNonNullFields get() = boxedFieldGroups.sumOf { group -> group.fields.values.count { it != null } }
    val numNonBlankFields get() = boxedFieldGroups.sumOf { group -> group.fields.values.count { !it.isNullOrBlank() } }

    fun isNotEmpty() = boxedFieldGroups.isNotEmpty()

    companion object {
        fun parse(json: String) = PageModel(jacksonObjectMapper().readValue<List<Map<String, String?>>>(json).map { FieldGroup(it) })
    }
}
