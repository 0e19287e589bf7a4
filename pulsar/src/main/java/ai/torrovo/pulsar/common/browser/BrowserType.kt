package ai.torrovo.pulsar.common.browser

/**
 * The browser that loads pages: the Chrome driver, or a mock that serves pages without a browser.
 */
enum class BrowserType {
    PULSAR_CHROME,
    MOCK_CHROME;
}
