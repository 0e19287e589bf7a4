/*
 * Binds the shared priority-tier task queries to ScrapeTaskLowest documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskLowest

interface ScrapeTaskLowestRepository
    : PriorityScrapeTaskRepository<ScrapeTaskLowest>
