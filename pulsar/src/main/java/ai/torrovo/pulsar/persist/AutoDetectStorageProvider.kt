/*
 * Builds the page store by reflection: createPageStore loads the class named by the config, makes
 * it with its no-argument constructor and initializes it for String keys and GWebPage values with
 * the properties from storeProperties. Each call makes and initializes a new store instance.
 */
package ai.torrovo.pulsar.persist

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import org.apache.gora.store.DataStore
import java.util.Properties

/**
 * Makes the page store named by the setting `storage.data.store.class`, keyed by url.
 * The store's own settings are the `gora.*` settings, e.g. `gora.mongodb.servers` and `gora.mongodb.db`.
 */
class AutoDetectStorageProvider(val conf: ImmutableConfig) {

    /**
     * The config value wins, the JVM system property is only the default handed to it, and
     * MongoStore is used when both are unset.
     */
    val storeClassName get() = conf.get(STORE_CLASS, System.getProperty(STORE_CLASS) ?: MONGO_STORE_CLASS)

    fun createPageStore(): DataStore<String, GWebPage> {
        @Suppress("UNCHECKED_CAST")
        val store = Class.forName(storeClassName).getDeclaredConstructor().newInstance() as DataStore<String, GWebPage>
        store.initialize(String::class.java, GWebPage::class.java, storeProperties())
        return store
    }

    private fun storeProperties(): Properties {
        val properties = Properties()
        // Servers and database fall back from config to system property to a local default, while
        // the schema name is read from config only.
        properties["gora.mongodb.servers"] = conf.get("gora.mongodb.servers", System.getProperty("gora.mongodb.servers") ?: "127.0.0.1:27017")
        properties["gora.mongodb.db"] = conf.get("gora.mongodb.db", System.getProperty("gora.mongodb.db") ?: "pulsar")
        properties["gora.datastore.schema.name"] = conf.get("storage.schema.webpage", "webpage")
        return properties
    }

    companion object {
        const val STORE_CLASS = "storage.data.store.class"
        const val MONGO_STORE_CLASS = "org.apache.gora.mongodb.store.MongoStore"
    }
}
