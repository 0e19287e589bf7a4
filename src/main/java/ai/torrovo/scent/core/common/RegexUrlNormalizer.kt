/*
 * Rewrites a URL into a canonical form by fully matching it against a capture regex and putting
 * the captured groups into a template's {i} placeholders. Relevance is checked on its own, through
 * an optional filter regex.
 */
package ai.torrovo.scent.core.common

import ai.torrovo.pulsar.skeleton.crawl.filter.AbstractScopedUrlNormalizer

open class RegexUrlNormalizer(
    val capturer: Regex,
    val normalizedURLTemplate: String,
    val filterRegex: Regex? = null,
): AbstractScopedUrlNormalizer() {
    /**
     * The url matches only if it contains [filterRegex]
     * */
    constructor(
        capturer: String,
        normalizedURLTemplate: String,
        filterRegex: String? = null,
    ): this(Regex(capturer), normalizedURLTemplate, filterRegex?.let { Regex(it) })

    /**
     * With no filter every URL is relevant; otherwise a match anywhere in the URL is enough.
     */
    override fun isRelevant(url: String, scope: String): Boolean {
        return filterRegex?.containsMatchIn(url) ?: true
    }

    override fun normalize(url: String, scope: String): String? {
        // A URL that only partly matches gives null.
        val result = capturer.matchEntire(url)
        val groups = result?.groups
        if (groups.isNullOrEmpty()) {
            return null
        }

        // Replace each placeholder {i} in the template with the i-th captured group
        var normalizedUrl = normalizedURLTemplate
        // Group 0 is the whole match and is skipped. Example: capturer "(\w+)-(\d+)" with template
        // "id/{2}/{1}" turns "abc-42" into "id/42/abc".
        for (i in 1 until groups.size) {
            // An optional group that matched nothing is null, so its placeholder stays in the
            // result as-is.
            groups[i]?.also { normalizedUrl = normalizedUrl.replace("{$i}", it.value) }
        }

        return normalizedUrl
    }
}
