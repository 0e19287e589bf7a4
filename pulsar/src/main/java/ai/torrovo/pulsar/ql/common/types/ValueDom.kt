package ai.torrovo.pulsar.ql.common.types

import ai.torrovo.pulsar.dom.FeaturedDocument
import org.h2.util.JdbcUtils
import org.h2.util.StringUtils
import org.h2.value.CompareMode
import org.h2.value.Value
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.Serializable
import java.sql.PreparedStatement
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong

/**
 * The DOM value of X-SQL: an element (a whole document is its root element) passed between SQL functions
 * as an H2 Java object. Its string form is the document's location, or, for an inner element, its css path.
 *
 * When H2 serializes it (rows of table functions in a database that serializes Java objects), only a reference
 * is written: deserialized in this process it gives the value back, elsewhere its string form.
 */
class ValueDom private constructor(val element: Element) : Value(), Serializable {
    val document: Document get() = element.ownerDocument() ?: Document(element.baseUri())

    private val text: String by lazy {
        if (element is Document) element.location() else document.location() + " " + element.cssSelector()
    }

    override fun getSQL() = StringUtils.quoteStringSQL(text)

    override fun getType() = JAVA_OBJECT

    override fun getPrecision() = text.length.toLong()

    override fun getDisplaySize() = text.length

    override fun getString() = text

    override fun getObject(): Any = element

    /**
     * A client across the wire gets the serialized string form.
     */
    override fun getBytesNoCopy(): ByteArray = JdbcUtils.serialize(text, null)

    override fun set(prep: PreparedStatement, parameterIndex: Int) = prep.setObject(parameterIndex, element)

    override fun compareSecure(v: Value, mode: CompareMode) = mode.compareString(text, v.string, false)

    override fun hashCode() = element.hashCode()

    override fun equals(other: Any?) = other is ValueDom && other.element === element

    private fun writeReplace(): Any = Ref(ids.incrementAndGet(), text).also { refs[it.id] = this }

    private class Ref(val id: Long, val text: String) : Serializable {
        private fun readResolve(): Any = refs[id] ?: text
    }

    companion object {
        private const val MAX_REFS = 1000
        private val ids = AtomicLong()
        /** the values last serialized */
        private val refs: MutableMap<Long, ValueDom> = Collections.synchronizedMap(object : LinkedHashMap<Long, ValueDom>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ValueDom>) = size > MAX_REFS
        })

        @JvmStatic
        fun get(document: FeaturedDocument) = ValueDom(document.document)

        @JvmStatic
        fun get(element: Element) = ValueDom(element)
    }
}
