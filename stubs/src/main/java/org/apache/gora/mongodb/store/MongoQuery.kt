// Stand-in for gora-mongodb's query type (see MongoStore): the query settings that MongoStore.execute reads.
package org.apache.gora.mongodb.store

import org.apache.gora.filter.Filter
import org.apache.gora.persistency.impl.PersistentBase
import org.apache.gora.query.PartitionQuery
import org.apache.gora.query.Query
import org.apache.gora.query.Result
import org.apache.gora.store.DataStore

class MongoQuery<K, T : PersistentBase>(
    private var dataStore: DataStore<K, T>,
    from: Query<K, T>? = null,
    private val location: String? = null
) : PartitionQuery<K, T> {
    private var fields: Array<String>? = from?.fields
    private var filter: Filter<K, T>? = from?.filter
    private var localFilterEnabled = from?.isLocalFilterEnabled ?: true
    private var key: K? = from?.key
    private var startKey: K? = from?.startKey
    private var endKey: K? = from?.endKey
    private var timestamp = from?.timestamp ?: -1L
    private var startTime = from?.startTime ?: -1L
    private var endTime = from?.endTime ?: -1L
    private var limit = from?.limit ?: -1L

    override fun setDataStore(dataStore: DataStore<K, T>) { this.dataStore = dataStore }
    override fun getDataStore() = dataStore
    override fun execute(): Result<K, T> = dataStore.execute(this)
    override fun setFields(vararg fields: String) { this.fields = arrayOf(*fields) }
    override fun getFields() = fields
    override fun setFilter(filter: Filter<K, T>?) { this.filter = filter }
    override fun getFilter() = filter
    override fun setLocalFilterEnabled(enabled: Boolean) { localFilterEnabled = enabled }
    override fun isLocalFilterEnabled() = localFilterEnabled
    override fun setKey(key: K) { this.key = key }
    override fun setStartKey(startKey: K) { this.startKey = startKey }
    override fun setEndKey(endKey: K) { this.endKey = endKey }
    override fun setKeyRange(startKey: K, endKey: K) { this.startKey = startKey; this.endKey = endKey }
    override fun getKey() = key
    override fun getStartKey() = startKey
    override fun getEndKey() = endKey
    override fun setTimestamp(timestamp: Long) { this.timestamp = timestamp }
    override fun setStartTime(startTime: Long) { this.startTime = startTime }
    override fun setEndTime(endTime: Long) { this.endTime = endTime }
    override fun setTimeRange(startTime: Long, endTime: Long) { this.startTime = startTime; this.endTime = endTime }
    override fun getTimestamp() = timestamp
    override fun getStartTime() = startTime
    override fun getEndTime() = endTime
    override fun setLimit(limit: Long) { this.limit = limit }
    override fun getLimit() = limit
    override fun getLocations(): Array<String> = location?.let { arrayOf(it) } ?: arrayOf()
}
