/*
 * Binds the shared history queries to ScrapeTaskHistory documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHistory

interface ScrapeTaskHistoryRepository
    : GenericScrapeTaskHistoryRepository<ScrapeTaskHistory>
