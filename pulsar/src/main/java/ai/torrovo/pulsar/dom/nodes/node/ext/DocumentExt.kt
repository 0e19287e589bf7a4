package ai.torrovo.pulsar.dom.nodes.node.ext

import ai.torrovo.pulsar.browser.common.BrowserSettings
import ai.torrovo.pulsar.dom.FeaturedDocument
import org.jsoup.nodes.Document
import java.awt.Dimension
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Set once the features of the document are calculated.
 * */
val Document.isInitialized: AtomicBoolean by field { AtomicBoolean(false) }

/**
 * The viewport of the browser which rendered the document.
 * */
val Document.viewPort: Dimension by field { BrowserSettings.SCREEN_VIEWPORT }

/**
 * The grid cell positions are aligned to.
 * */
val Document.grid: Dimension by field { Dimension(FeaturedDocument.primaryGridDimension) }

/**
 * The area densities are counted per: 100 by 100 pixels.
 * */
val Document.unitArea: Int by field { 100 * 100 }

var Document.exportPaths: ExportPaths by field { ExportPaths(it.location) }
