// Stand-in for gora-mongodb's result type (see MongoStore): walks the documents a query found.
package org.apache.gora.mongodb.store

import com.mongodb.client.MongoCursor
import org.apache.gora.persistency.impl.PersistentBase
import org.apache.gora.query.Query
import org.apache.gora.query.impl.ResultBase
import org.bson.Document

class MongoResult<K, T : PersistentBase>(
    private val store: MongoStore<K, T>,
    query: Query<K, T>,
    private val cursor: MongoCursor<Document>
) : ResultBase<K, T>(store, query) {

    override fun nextInner(): Boolean {
        if (!cursor.hasNext()) return false
        val doc = cursor.next()
        key = store.keyOf(doc)
        persistent = store.toPersistent(doc)
        return true
    }

    /**
     * Progress here is only 0 or 1; size() counts records read so far, not all matches.
     */
    override fun getProgress() = if (cursor.hasNext()) 0f else 1f

    override fun size() = offset.toInt()

    override fun close() = cursor.close()
}
