/*
 * Holds encoded node points and appends them as separator-joined rows to the file at path. Frames
 * can be chained through prevFrame and nextFrame links. Only the head of a chain opens its own
 * writer, and later frames reuse the head's writer. export serializes writers inside the process
 * with a class-wide monitor and across processes with a file lock on export.lock beside path. It
 * then writes one row per point and empties the frame.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.nodes.node.ext.mlLabels
import org.apache.commons.math3.linear.RealVector
import org.jsoup.nodes.Node
import java.io.FileWriter
import java.io.PrintWriter
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

abstract class DataFrame(
        val schema: Schema,
        val labels: List<String> = emptyList(),
        val path: Path
) : AutoCloseable {

    private var printWriter: PrintWriter? = null

    abstract var points: List<NodePoint>

    abstract val size: Int

    var separator = ","

    @get:Synchronized @set:Synchronized
    var prevFrame: DataFrame? = null

    @get:Synchronized @set:Synchronized
    var nextFrame: DataFrame? = null

    @Synchronized
    fun isHead() = prevFrame == null

    @Synchronized
    fun isTail() = nextFrame == null

    @Synchronized
    fun getHead(): DataFrame {
        var head = this
        var prev = head.prevFrame
        while (prev != null) {
            head = prev
            prev = head.prevFrame
        }

        return head
    }

    @Synchronized
    fun getTail(): DataFrame {
        var tail = this
        var next = tail.nextFrame
        while (next != null) {
            tail = next
            next = tail.nextFrame
        }

        return tail
    }

    abstract fun isEmpty(): Boolean

    fun isNotEmpty(): Boolean = !isEmpty()

    @Synchronized
    fun addNext(next: DataFrame) {
        // A frame cannot follow itself; any existing successor is replaced rather than pushed
        // further down the chain.
        require(next != this) { "Can not add to itself" }
        nextFrame = next
        next.prevFrame = this
    }

    @Synchronized
    fun addTail(newTail: DataFrame) {
        getTail().addNext(newTail)
    }

    /**
     * Export data to [path]
     * */
    fun export() {
        val lock = path.resolveSibling("export.lock")
        synchronized(DataFrame::class.java) {
            // Writes the lock file first so it exists before it is opened for append and locked.
            Files.writeString(lock, "")
            FileChannel.open(lock, StandardOpenOption.APPEND).use { channel ->
                // the lock is released when the channel is closed
                channel.lock()
                export0()
            }
        }
    }

    private fun export0() {
        val pw = createWriterIfNecessary()?: return
        // The check runs before any row is written, so the header appears only when the file is
        // missing or empty; a second export to the same path appends rows only.
        if (!Files.exists(path) || 0L == Files.size(path)) {
            // export header
            exportHeader(schema, pw, separator)
        }

        var c = 0
        points.forEach {
            val node = it.node

            exportNode(node, it, pw, separator)
            pw.println()

            ++c
        }
        pw.flush()

        // Points are dropped after writing, so exporting again does not repeat rows.
        clear()
    }

    fun clear() {
        points = listOf()
    }

    override fun close() {
        val pw = printWriter ?: return
        pw.flush()
        pw.close()
        printWriter = null
        val head = getHead()
        // A non-head frame's writer is the head's writer, so the head's reference is cleared too
        // and it opens a fresh writer on its next export.
        if (head.printWriter === pw) head.printWriter = null
    }

    private fun createWriterIfNecessary(): PrintWriter {
        printWriter = if (isHead()) {
            printWriter ?: PrintWriter(FileWriter(path.toFile(), true), true)
        } else {
            // A non-head frame borrows the head's writer; if the head has not exported yet or was
            // closed, this is null and the function throws.
            getHead().printWriter
        }

        return printWriter ?: throw IllegalArgumentException("Required value was null.")
    }

    private fun exportHeader(schema: Schema, pw: PrintWriter, separator: String = ",") {
        pw.print("Label")
        pw.print(separator)
        pw.println(schema.columns.joinToString(separator) { it.name })
    }

    private fun exportNode(node: Node, features: RealVector, pw: PrintWriter, separator: String = ",") {
        pw.print(encodeLabel(node))
        val dimension = features.dimension
        for (j in 0 until dimension) {
            pw.print(separator)
            pw.print(features[j])
        }
    }

    private fun encodeLabel(node: Node): Int {
        // Indexes are shifted by one so that 0 means no match: with labels [a, b], a node labelled
        // b gives 2, one with no listed label gives 0, and with no labels every row gets 0.
        return if (labels.isEmpty()) 0 else 1 + (node.mlLabels.map { labels.indexOf(it) }.firstOrNull { it >= 0 }?:-1)
    }
}
