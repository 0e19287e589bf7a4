/*
 * Binds the shared priority-tier task queries to ScrapeTaskHigher2 documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.ScrapeTaskHigher2

interface ScrapeTaskHigher2Repository
    : PriorityScrapeTaskRepository<ScrapeTaskHigher2>
