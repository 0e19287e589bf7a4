package ai.torrovo.pulsar.common

/**
 * What a check of a fetched page's HTML found. WRONG_DISTRICT: the site served the page for another
 * region than the one asked for.
 */
enum class HtmlIntegrity {
    NOT_CHECKED,
    OK,
    WRONG_DISTRICT
}
