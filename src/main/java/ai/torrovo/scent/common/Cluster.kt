package ai.torrovo.scent.common

import ai.torrovo.pulsar.common.AppContext

/**
 * The crawler hosts of the cluster, host name to the address others reach it at, from the system
 * property `scent.cluster.crawlers` ("host1=10.0.0.1,host2=10.0.0.2"); empty for a single instance.
 */
val REGISTERED_CRAWLERS: Map<String, String> = System.getProperty("scent.cluster.crawlers", "")
    .split(',').map { it.trim() }.filter { it.contains('=') }
    .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    .toSortedMap()

/** The addresses of the cluster's crawlers. */
val REGISTERED_CRAWLER_IPS: Collection<String> = REGISTERED_CRAWLERS.values

/**
 * Splits work among the crawlers: each instance takes the share whose number is its partition.
 */
object ClusterTools {
    /** The number of crawlers, at least 1. */
    fun getCrawlerCount(): Int = REGISTERED_CRAWLERS.size.coerceAtLeast(1)

    /** This instance's place among the registered crawlers by host name, 0 if it is not one of them. */
    fun getInstancePartition(): Int = REGISTERED_CRAWLERS.keys.indexOf(AppContext.HOST_NAME).coerceAtLeast(0)
}
