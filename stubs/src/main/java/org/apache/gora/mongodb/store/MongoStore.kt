// Stand-in for gora-mongodb's org.apache.gora.mongodb.store.MongoStore (not served from any registry here):
// a small Gora DataStore on gora-core's interfaces that keeps one MongoDB document per record, the key as `_id`.
package org.apache.gora.mongodb.store

import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Filters
import com.mongodb.client.model.Projections
import com.mongodb.client.model.Sorts
import com.mongodb.client.model.UpdateOptions
import com.mongodb.client.model.Updates
import org.apache.avro.Schema
import org.apache.gora.persistency.BeanFactory
import org.apache.gora.persistency.impl.BeanFactoryImpl
import org.apache.gora.persistency.impl.PersistentBase
import org.apache.gora.query.PartitionQuery
import org.apache.gora.query.Query
import org.apache.gora.query.Result
import org.apache.gora.store.DataStore
import org.apache.gora.util.GoraException
import org.bson.Document
import org.bson.conversions.Bson
import org.bson.types.Binary
import java.nio.ByteBuffer
import java.util.Properties

/**
 * Stores each record as one document keyed by `_id`, with fields named after the Avro fields and
 * the collection named by gora.datastore.schema.name or the lowercased class name, while
 * gora-mongodb takes both names from its XML mapping file.
 */
class MongoStore<K, T : PersistentBase> : DataStore<K, T> {
    private lateinit var keyClass: Class<K>
    private lateinit var persistentClass: Class<T>
    private lateinit var schema: Schema
    private lateinit var schemaName: String
    private lateinit var client: MongoClient
    private lateinit var collection: MongoCollection<Document>
    private var beanFactory: BeanFactory<K, T>? = null
    private var servers = ""

    override fun initialize(keyClass: Class<K>, persistentClass: Class<T>, properties: Properties) {
        this.keyClass = keyClass
        this.persistentClass = persistentClass
        this.schema = persistentClass.getDeclaredConstructor().newInstance().schema
        this.schemaName = properties.getProperty("gora.datastore.schema.name") ?: persistentClass.simpleName.lowercase()
        this.servers = properties.getProperty(SERVERS, "127.0.0.1:27017")
        val db = properties.getProperty(DB, "gora")
        try {
            client = MongoClients.create("mongodb://$servers")
            collection = client.getDatabase(db).getCollection(schemaName)
        } catch (e: Exception) {
            throw GoraException("Failed to connect to MongoDB at $servers", e)
        }
    }

    override fun setKeyClass(keyClass: Class<K>) { this.keyClass = keyClass }
    override fun getKeyClass() = keyClass
    override fun setPersistentClass(persistentClass: Class<T>) { this.persistentClass = persistentClass }
    override fun getPersistentClass() = persistentClass
    override fun getSchemaName() = schemaName

    /** MongoDB makes a collection on the first write */
    override fun createSchema() {}
    override fun deleteSchema() = collection.drop()
    override fun truncateSchema() { collection.deleteMany(Document()) }
    override fun schemaExists() = client.getDatabase(collection.namespace.databaseName).listCollectionNames().contains(schemaName)

    override fun newKey(): K = keyClass.getDeclaredConstructor().newInstance()
    override fun newPersistent(): T = persistentClass.getDeclaredConstructor().newInstance()

    override fun exists(key: K) = collection.countDocuments(Filters.eq("_id", key)) > 0
    override fun get(key: K): T? = get(key, null)

    override fun get(key: K, fields: Array<String>?): T? {
        var find = collection.find(Filters.eq("_id", key))
        if (!fields.isNullOrEmpty()) find = find.projection(Projections.include(*fields))
        return find.first()?.let { toPersistent(it) }
    }

    /** writes the fields set since the record was made or read (the dirty fields), as Gora stores do */
    override fun put(key: K, obj: T) {
        val updates = schema.fields.filter { obj.isDirty(it.pos()) }.map { Updates.set(it.name(), toBson(it.schema(), obj.get(it.pos()))) }
        if (updates.isEmpty()) return
        collection.updateOne(Filters.eq("_id", key), Updates.combine(updates), UpdateOptions().upsert(true))
        obj.clearDirty()
    }

    override fun delete(key: K) = collection.deleteOne(Filters.eq("_id", key)).deletedCount > 0

    override fun deleteByQuery(query: Query<K, T>): Long {
        var n = 0L
        val result = execute(query)
        while (result.next()) if (delete(result.key)) n++
        return n
    }

    override fun execute(query: Query<K, T>): Result<K, T> {
        var find = collection.find(filterOf(query)).sort(Sorts.ascending("_id"))
        val fields = query.fields
        if (!fields.isNullOrEmpty()) find = find.projection(Projections.include(*fields))
        return MongoResult(this, query, find.iterator())
    }

    override fun newQuery(): Query<K, T> = MongoQuery(this)

    /** a single partition: the whole query, served by the configured servers */
    override fun getPartitions(query: Query<K, T>): List<PartitionQuery<K, T>> = listOf(MongoQuery(this, query, servers))

    /** every write is sent at once */
    override fun flush() {}

    override fun setBeanFactory(beanFactory: BeanFactory<K, T>) { this.beanFactory = beanFactory }
    override fun getBeanFactory(): BeanFactory<K, T> = beanFactory ?: BeanFactoryImpl(keyClass, persistentClass).also { beanFactory = it }

    override fun close() = client.close()

    @Suppress("UNCHECKED_CAST")
    internal fun toPersistent(doc: Document): T {
        val obj = newPersistent()
        schema.fields.forEach { f -> if (doc.containsKey(f.name())) obj.put(f.pos(), fromBson(doc[f.name()])) }
        obj.clearDirty()
        return obj
    }

    @Suppress("UNCHECKED_CAST")
    internal fun keyOf(doc: Document) = doc["_id"] as K

    private fun filterOf(query: Query<K, T>): Bson {
        val filters = mutableListOf<Bson>()
        query.key?.let { filters.add(Filters.eq("_id", it)) }
        query.startKey?.let { filters.add(Filters.gte("_id", it)) }
        query.endKey?.let { filters.add(Filters.lte("_id", it)) }
        return if (filters.isEmpty()) Document() else Filters.and(filters)
    }

    private fun toBson(fieldSchema: Schema, value: Any?): Any? {
        if (value == null) return null
        val type = if (fieldSchema.type == Schema.Type.UNION) fieldSchema.types.first { it.type != Schema.Type.NULL }.type else fieldSchema.type
        // Records and arrays throw here and map values are saved as strings, while gora-mongodb
        // writes nested records, arrays and typed map values.
        return when (type) {
            Schema.Type.STRING, Schema.Type.ENUM -> value.toString()
            Schema.Type.INT, Schema.Type.LONG, Schema.Type.FLOAT, Schema.Type.DOUBLE, Schema.Type.BOOLEAN -> value
            Schema.Type.BYTES -> (value as ByteBuffer).let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }
            Schema.Type.MAP -> Document().apply { (value as Map<*, *>).forEach { (k, v) -> put(encodeKey(k.toString()), v?.toString()) } }
            else -> throw GoraException("Field type $type is not supported by this store")
        }
    }

    /**
     * Strings come back as Java Strings and maps as plain Maps of the stored values, unlike
     * gora-mongodb, which builds Avro Utf8 strings and typed maps.
     */
    private fun fromBson(value: Any?): Any? = when (value) {
        is Binary -> ByteBuffer.wrap(value.data)
        is ByteArray -> ByteBuffer.wrap(value)
        is Document -> value.entries.associate { decodeKey(it.key) to it.value }
        else -> value
    }

    /** MongoDB field names may not hold dots or start with '$' */
    private fun encodeKey(key: String) = key.replace('.', '\u00B7').replace('$', '\uFF04')
    private fun decodeKey(key: String) = key.replace('\u00B7', '.').replace('\uFF04', '$')

    companion object {
        const val SERVERS = "gora.mongodb.servers"
        const val DB = "gora.mongodb.db"
    }
}
