/*
 * Holds the record batch size for syncing, sixty by default.
 */
package ai.torrovo.scent.crawl.serialize.config.v1

data class SyncConfig(var batchSize: Int = 60)
