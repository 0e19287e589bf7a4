/*
 * Binds the shared priority-tier task queries to ScrapeTaskNormal documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskNormal

interface ScrapeTaskNormalRepository
    : PriorityScrapeTaskRepository<ScrapeTaskNormal>
