package ai.torrovo.pulsar.common.sql

import ai.torrovo.pulsar.common.ResourceLoader

/** An SQL text to be run for each page; [resource] names where it was read from, if anywhere. */
class SQLTemplate(val template: String, val resource: String? = null) {
    override fun toString() = template

    companion object {
        /** The template in the resource; a missing resource gives a blank template. */
        fun load(resource: String): SQLTemplate = SQLTemplate(ResourceLoader.readString(resource).trim(), resource)
    }
}
