package ai.torrovo.pulsar.skeleton.crawl.parse

/**
 * What the parse filters did with one page: the failures they threw.
 */
class ParseResult {
    val failures: MutableList<Throwable> = mutableListOf()

    val isSuccess get() = failures.isEmpty()
}
