package ai.torrovo.pulsar.crawl

/** The crawl loops under their other package name */
typealias CrawlLoops = ai.torrovo.pulsar.skeleton.crawl.CrawlLoops
