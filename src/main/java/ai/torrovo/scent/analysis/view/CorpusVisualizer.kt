/*
 * Builds directed geometric graphs from visual documents and shows them in Swing viewers. draw()
 * marks every document verbose, then, for each enabled flag, builds one list of graphs (tiles,
 * leaf elements or component layouts) and passes it to a single viewer.
 */
package ai.torrovo.scent.analysis.view

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.analysis.AutoMiningResult
import ai.torrovo.scent.analysis.corpus.VisualDocument
import ai.torrovo.scent.dom.nodes.DirectedGeometricGraph
import ai.torrovo.scent.dom.nodes.GraphBuilder
import ai.torrovo.scent.gui.GeometricGraphViewer
import javax.swing.SwingUtilities

class CorpusVisualizer(
        private val miningResult: AutoMiningResult,
        private val documents: List<VisualDocument>,
        private val drawTiles: Boolean = true,
        private val drawLeafElements: Boolean = false,
        private val drawComponents: Boolean = false) {
    
    fun tileGraph(document: FeaturedDocument): DirectedGeometricGraph {
        return GraphBuilder(
                rootNode = document.body)
                .build()
    }
    
    /**
     * Text nodes stay uncontracted and leaf nodes are contracted, while tileGraph leaves both to
     * the builder's defaults.
     */
    fun leafElementGraph(document: FeaturedDocument): DirectedGeometricGraph {
        return GraphBuilder(
                rootNode = document.body,
                contractTextNodes = false,
                contractLeafNodes = true)
                .build()
    }
    
    fun draw() {
        // Setting verbose on all documents first means the verbose filters below keep every
        // document.
        documents.forEach { it.verbose = true }
        
        if (drawTiles) {
            val grids = documents.filter { it.verbose }
                    .map { tileGraph(it.featuredDocument) }
            // Graphs are built on the calling thread, and only the viewer is posted to the Swing
            // event thread, so draw returns before it appears.
            SwingUtilities.invokeLater { GeometricGraphViewer.show(grids) }
        }
        
        if (drawLeafElements) {
            val grids = documents.filter { it.verbose }
                    .map { leafElementGraph(it.featuredDocument) }
            SwingUtilities.invokeLater { GeometricGraphViewer.show(grids) }
        }
        
        if (drawComponents) {
            val grids = documents.filter { it.verbose }
                    .flatMap { it.components }
                    .map { it.layoutGraph }
            SwingUtilities.invokeLater { GeometricGraphViewer.show(grids) }
        }
    }
}
