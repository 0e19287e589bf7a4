package ai.torrovo.scent.boot.autoconfigure

import ai.torrovo.scent.rest.api.ScentApiContextInitializer

/**
 * The initializer of every scent application context (the API server, the master, the boot tests): one class,
 * known under both names.
 */
typealias ScentContextInitializer = ScentApiContextInitializer
