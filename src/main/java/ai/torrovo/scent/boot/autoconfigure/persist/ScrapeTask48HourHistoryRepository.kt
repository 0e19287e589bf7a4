/*
 * Binds the shared history queries to ScrapeTask48HourHistory documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.ScrapeTask48HourHistory

interface ScrapeTask48HourHistoryRepository
    : GenericScrapeTaskHistoryRepository<ScrapeTask48HourHistory>
