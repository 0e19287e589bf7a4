package ai.torrovo.scent.entities

import ai.torrovo.scent.common.jackson.scentObjectMapper
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

/**
 * A Jackson serializer that turns a PageTableGroup into its writable form through Converters and
 * writes it with the scent object mapper.
 */
class PageTableGroupSerializer : JsonSerializer<PageTableGroup>() {
    /**
     * Created once for each serializer instance and reused for every write.
     */
    private val mapper = scentObjectMapper()

    override fun serialize(tableGroup: PageTableGroup, gen: JsonGenerator, serializers: SerializerProvider) {
        mapper.writeValue(gen, Converters.convert(tableGroup))
    }
}
