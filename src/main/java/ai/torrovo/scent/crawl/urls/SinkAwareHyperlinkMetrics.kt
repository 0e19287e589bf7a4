/*
 * Groups named metrics for sink-aware hyperlinks under one identifier in the default registry.
 * ScrapeHyperlinkVS creates a single shared instance with the identifier "v1". The multi-metrics
 * are marked for link creation, commits, sync responses, persists and null or empty results. The
 * five counters are named after load and HTML-parse stages.
 */
package ai.torrovo.scent.crawl.urls

import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem

class SinkAwareHyperlinkMetrics(val ident: String) {
    private val registry = MetricsSystem.getDefaultMetricRegistry()

    val links = registry.multiMetric(this, ident, "links")
    val commits = registry.multiMetric(this, ident, "commits")
    val failedCommits = registry.multiMetric(this, ident, "failedCommits")
    val syncResponses = registry.multiMetric(this, ident, "syncResponses")
    val failedSyncResponses = registry.multiMetric(this, ident, "failedSyncResponses")
    /**
     * This metric is registered under the name "updates", not "persists".
     */
    val persists = registry.multiMetric(this, ident, "updates")
    val emptyResults = registry.multiMetric(this, ident, "emptyResults")
    val nullResults = registry.multiMetric(this, ident, "nullResults")

    val beforeLoad = registry.counter(this, ident, "beforeLoad")
    val beforeHtmlParse = registry.counter(this, ident, "beforeHtmlParse")
    val afterHtmlParse = registry.counter(this, ident, "afterHtmlParse")
    val afterLoad = registry.counter(this, ident, "afterLoad")
    val afterLoad2 = registry.counter(this, ident, "afterLoad2")
}
