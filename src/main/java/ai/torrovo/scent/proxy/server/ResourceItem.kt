package ai.torrovo.scent.proxy.server

/** How often a resource was checked, how often it was found unchanged, and its content. */
class ResourceItem {
    var checkCount = 0
    var notModifiedCount = 0
    var content = ByteArray(0)
}
