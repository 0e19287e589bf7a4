package ai.torrovo.scent.common

import ai.torrovo.pulsar.persist.WebPage

/** The function form of [WebPage.clearMLLabels], kept in its own file so the two do not clash on the JVM */
fun clearMLLabels(page: WebPage) = page.clearMLLabels()
