/*
 * Holds the Avro record that Gora persists for one page: sixteen typed properties whose setters
 * each mark their field index dirty, mirrored by the index-based get and put that Gora calls when
 * reading and writing. The Field enum, the setters' hard-coded indexes, get, put and the SCHEMA
 * text all use the same positions 0 to 15, so adding or reordering a field means changing all of
 * them together. put converts the loosely typed values a store hands back into these Kotlin types,
 * and clone builds a copy field by field through get and put.
 */
package ai.torrovo.pulsar.persist.gora.generated

import org.apache.avro.Schema
import org.apache.gora.persistency.Persistent
import org.apache.gora.persistency.Tombstone
import org.apache.gora.persistency.impl.PersistentBase
import java.nio.ByteBuffer

/**
 * The stored form of a web page: an Avro record that a Gora data store reads and writes, one per url.
 * Fields are addressed by [Field]; the string form of a field is its name in the schema. Setting a field marks it
 * dirty, so a store writes only what changed; maps changed in place are not marked.
 */
class GWebPage : PersistentBase() {

    /**
     * index must equal the field's position in SCHEMA and in get and put; toString yields the
     * schema name, e.g. CONTENT prints as content.
     */
    enum class Field(val index: Int, private val fieldName: String) {
        BASE_URL(0, "baseUrl"),
        CREATE_TIME(1, "createTime"),
        FETCH_TIME(2, "fetchTime"),
        PREV_FETCH_TIME(3, "prevFetchTime"),
        PREV_CRAWL_TIME1(4, "prevCrawlTime1"),
        FETCH_RETRIES(5, "fetchRetries"),
        PROTOCOL_STATUS(6, "protocolStatus"),
        CONTENT(7, "content"),
        CONTENT_TYPE(8, "contentType"),
        CONTENT_LENGTH(9, "contentLength"),
        PERSISTED_CONTENT_LENGTH(10, "persistedContentLength"),
        PAGE_MODEL(11, "pageModel"),
        METADATA(12, "metadata"),
        VIVID_LINKS(13, "vividLinks"),
        HTML_INTEGRITY(14, "htmlIntegrity"),
        ARGS(15, "args");

        override fun toString() = fieldName
    }

    /**
     * Setting a property marks it dirty even when the value is unchanged; the index passed to
     * setDirty must match Field and SCHEMA.
     */
    var baseUrl: String? = null
        set(value) { field = value; setDirty(0) }
    var createTime: Long = 0
        set(value) { field = value; setDirty(1) }
    var fetchTime: Long = 0
        set(value) { field = value; setDirty(2) }
    var prevFetchTime: Long = 0
        set(value) { field = value; setDirty(3) }
    var prevCrawlTime1: Long = 0
        set(value) { field = value; setDirty(4) }
    var fetchRetries: Int = 0
        set(value) { field = value; setDirty(5) }
    /** major and minor code of the last fetch, with their arguments, see ProtocolStatus */
    var protocolStatus: MutableMap<String, String> = HashMap()
        set(value) { field = value; setDirty(6) }
    /**
     * The buffer is kept as given, so changes made to it through another reference show here
     * without marking the field dirty.
     */
    var content: ByteBuffer? = null
        set(value) { field = value; setDirty(7) }
    var contentType: String? = null
        set(value) { field = value; setDirty(8) }
    var contentLength: Long = 0
        set(value) { field = value; setDirty(9) }
    var persistedContentLength: Long = 0
        set(value) { field = value; setDirty(10) }
    /** the fields extracted from the page, as a JSON text */
    var pageModel: String? = null
        set(value) { field = value; setDirty(11) }
    /**
     * Replacing the map marks it dirty, but changing it in place does not, which is why WebPage's
     * metadata and vividLinks accessors call setDirty themselves.
     */
    var metadata: MutableMap<String, String> = HashMap()
        set(value) { field = value; setDirty(12) }
    var vividLinks: MutableMap<String, String> = HashMap()
        set(value) { field = value; setDirty(13) }
    var htmlIntegrity: String? = null
        set(value) { field = value; setDirty(14) }
    var args: String? = null
        set(value) { field = value; setDirty(15) }

    /**
     * Every instance returns the one schema parsed in the companion.
     */
    override fun getSchema(): Schema = SCHEMA

    override fun getFieldsCount() = FIELDS_COUNT

    /**
     * Indexed read used by Gora; an index outside 0 to 15 throws IndexOutOfBoundsException instead
     * of returning null.
     */
    override fun get(field: Int): Any? = when (field) {
        0 -> baseUrl
        1 -> createTime
        2 -> fetchTime
        3 -> prevFetchTime
        4 -> prevCrawlTime1
        5 -> fetchRetries
        6 -> protocolStatus
        7 -> content
        8 -> contentType
        9 -> contentLength
        10 -> persistedContentLength
        11 -> pageModel
        12 -> metadata
        13 -> vividLinks
        14 -> htmlIntegrity
        15 -> args
        else -> throw IndexOutOfBoundsException("Bad field index $field")
    }

    /**
     * Indexed write used by Gora when loading a record. Each branch goes through the property
     * setter, so every put marks its field dirty. A null number becomes 0, text arrives through
     * toString so an Avro Utf8 becomes a String, and a value of the wrong type for its field
     * throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun put(field: Int, value: Any?) {
        when (field) {
            0 -> baseUrl = value?.toString()
            1 -> createTime = (value as Number?)?.toLong() ?: 0
            2 -> fetchTime = (value as Number?)?.toLong() ?: 0
            3 -> prevFetchTime = (value as Number?)?.toLong() ?: 0
            4 -> prevCrawlTime1 = (value as Number?)?.toLong() ?: 0
            5 -> fetchRetries = (value as Number?)?.toInt() ?: 0
            // Map fields are rebuilt as new HashMaps of strings by toStringMap.
            6 -> protocolStatus = toStringMap(value)
            7 -> content = value as ByteBuffer?
            8 -> contentType = value?.toString()
            9 -> contentLength = (value as Number?)?.toLong() ?: 0
            10 -> persistedContentLength = (value as Number?)?.toLong() ?: 0
            11 -> pageModel = value?.toString()
            12 -> metadata = toStringMap(value)
            13 -> vividLinks = toStringMap(value)
            14 -> htmlIntegrity = value?.toString()
            15 -> args = value?.toString()
            else -> throw IndexOutOfBoundsException("Bad field index $field")
        }
    }

    override fun getTombstone(): Tombstone = TOMBSTONE

    override fun newInstance(): Persistent = GWebPage()

    /**
     * Copies through get and put: a ByteBuffer is duplicated, which shares its bytes but gives the
     * copy its own position and limit, and maps become new HashMaps; since put calls the setters,
     * every field of the copy ends up dirty.
     */
    override fun clone(): GWebPage {
        val copy = GWebPage()
        SCHEMA.fields.forEach { f ->
            val v = get(f.pos())
            copy.put(f.pos(), when (v) {
                is ByteBuffer -> v.duplicate()
                is Map<*, *> -> HashMap(v)
                else -> v
            })
        }
        return copy
    }

    /**
     * Null gives an empty map, entries with a null key or value are dropped and the rest are
     * turned to strings, e.g. {1: 2, x: null} becomes {"1": "2"}; a value that is not a Map throws
     * ClassCastException.
     */
    private fun toStringMap(value: Any?): MutableMap<String, String> {
        val map = HashMap<String, String>()
        (value as Map<*, *>?)?.forEach { (k, v) -> if (k != null && v != null) map[k.toString()] = v.toString() }
        return map
    }

    companion object {
        private val TOMBSTONE = object : Tombstone {}

        /**
         * The order of fields here sets the positions f.pos() returns in clone and that Gora uses,
         * so it must match Field, get and put.
         */
        val SCHEMA: Schema = Schema.Parser().parse("""
            {"type": "record", "name": "GWebPage", "namespace": "ai.torrovo.pulsar.persist.gora.generated", "fields": [
              {"name": "baseUrl", "type": ["null", "string"], "default": null},
              {"name": "createTime", "type": "long", "default": 0},
              {"name": "fetchTime", "type": "long", "default": 0},
              {"name": "prevFetchTime", "type": "long", "default": 0},
              {"name": "prevCrawlTime1", "type": "long", "default": 0},
              {"name": "fetchRetries", "type": "int", "default": 0},
              {"name": "protocolStatus", "type": {"type": "map", "values": "string"}, "default": {}},
              {"name": "content", "type": ["null", "bytes"], "default": null},
              {"name": "contentType", "type": ["null", "string"], "default": null},
              {"name": "contentLength", "type": "long", "default": 0},
              {"name": "persistedContentLength", "type": "long", "default": 0},
              {"name": "pageModel", "type": ["null", "string"], "default": null},
              {"name": "metadata", "type": {"type": "map", "values": "string"}, "default": {}},
              {"name": "vividLinks", "type": {"type": "map", "values": "string"}, "default": {}},
              {"name": "htmlIntegrity", "type": ["null", "string"], "default": null},
              {"name": "args", "type": ["null", "string"], "default": null}
            ]}
        """.trimIndent())

        /**
         * Counted from the parsed schema, so it stays in step with the field list above.
         */
        val FIELDS_COUNT = SCHEMA.fields.size
    }
}
