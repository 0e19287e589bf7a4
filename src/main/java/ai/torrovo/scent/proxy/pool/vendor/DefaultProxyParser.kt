/*
 * Splits text on newlines and keeps each line that ProxyEntry.parse turns into a non-null entry;
 * format is not used.
 */
package ai.torrovo.scent.proxy.pool.vendor

import ai.torrovo.pulsar.common.proxy.ProxyEntry

class DefaultProxyParser: ProxyParser() {
    override fun parse(text: String, format: String): List<ProxyEntry> {
        return text.split("\n").mapNotNullTo(ArrayList()) { ProxyEntry.parse(it) }
    }
}
