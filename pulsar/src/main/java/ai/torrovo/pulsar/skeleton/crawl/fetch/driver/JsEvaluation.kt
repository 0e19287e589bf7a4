package ai.torrovo.pulsar.skeleton.crawl.fetch.driver

/**
 * A script expression evaluated in a page, and the value it gave (null if it gave none).
 */
data class JsEvaluation(val expression: String, val value: Any?)
