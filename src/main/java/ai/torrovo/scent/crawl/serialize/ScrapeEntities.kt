/*
 * Keeps the deprecated ScrapeRequest name compiling by aliasing it to ScrapeRequestV1.
 */
package ai.torrovo.scent.crawl.serialize

@Deprecated("Use ScrapeRequestV1 instead", ReplaceWith("ScrapeRequestV1"))
typealias ScrapeRequest = ScrapeRequestV1
