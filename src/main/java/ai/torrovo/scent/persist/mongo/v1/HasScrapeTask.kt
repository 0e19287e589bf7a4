/*
 * Declares a type that exposes one ScrapeTask as identifiedTask.
 */
package ai.torrovo.scent.persist.mongo.v1

interface HasScrapeTask {
    val identifiedTask: ScrapeTask
}
