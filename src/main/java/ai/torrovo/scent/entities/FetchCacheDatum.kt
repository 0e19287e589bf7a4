/*
 * Holds a cache's name, size, estimated size and counts per queue name.
 */
package ai.torrovo.scent.entities

data class FetchCacheDatum(val name: String, val size: Int, val estimatedSize: Int, val queues: Map<String, Int>)
