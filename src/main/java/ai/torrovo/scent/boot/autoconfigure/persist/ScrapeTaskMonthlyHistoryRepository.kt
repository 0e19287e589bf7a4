/*
 * Binds the shared history queries to ScrapeTaskMonthlyHistory documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskMonthlyHistory

interface ScrapeTaskMonthlyHistoryRepository
    : GenericScrapeTaskHistoryRepository<ScrapeTaskMonthlyHistory>
