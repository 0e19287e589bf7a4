/*
 * A Jackson deserializer that reads the JSON as a PageTableGroupWritable and hands it to
 * Converters to get the PageTableGroup.
 */
package ai.torrovo.scent.entities

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

class PageTableGroupDeserializer : JsonDeserializer<PageTableGroup>() {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): PageTableGroup {
        val writable = parser.readValueAs(PageTableGroupWritable::class.java)
        return Converters.convert(writable)
    }
}
