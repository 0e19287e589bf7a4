/*
 * Prints NodePoints as a fixed-width text table. Each row starts with the node's name left-aligned
 * in headWidth characters, followed by every value right-aligned in columnWidth characters, and
 * nothing prints when verbose is false.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.node.ext.name
import org.apache.commons.math3.util.Precision
import java.io.PrintStream

class RowFormatter(
    val headWidth: Int = 30,
    val columnWidth: Int = 15,
    val fractionDigits: Int = 2,
    val verbose: Boolean = true,
    val schema: Schema = Schema(),
    val out: PrintStream = System.out
) {
    fun showHead() {
        if (!verbose) return

        var s = " ".repeat(headWidth)
        schema.columns.forEach {
            s += String.format("%" + columnWidth + "s", it)
        }
        out.println(s)
    }

    fun show(xs: List<NodePoint>, n: Int = 20, reverse: Boolean = false, out: PrintStream = this.out) {
        if (!verbose) return

        // A different stream gets a copy of this formatter bound to it, because showHead and
        // show(x) write only to their own out.
        val f = if (out === this.out) this else RowFormatter(headWidth, columnWidth, fractionDigits, verbose, schema, out)

        // asReversed is a view, so nothing is copied, and take(n) then yields the last n rows in
        // reverse order.
        val ys = if (reverse) xs.asReversed().asSequence() else xs.asSequence()
        ys.take(n).forEachIndexed { i, x ->
            if (i % 40 == 0) {
                f.showHead()
            }
            f.show(x)
        }
    }

    fun show(x: NodePoint) {
        if (!verbose) return

        val head = String.format("%-" + headWidth + "s", x.node.name)
        val line = head + x.dataRef.joinToString("") { format(it, fractionDigits) }
        out.println(line)
    }

    private fun format(x: Double, fractionDigits: Int): String {
        // Values equal to 0.0 under Precision.equals print with no decimals, as 0 instead of 0.00;
        // with fractionDigits 2, 3.14159 prints as 3.14, and both are padded to columnWidth.
        val format = if (Precision.equals(x, 0.0)) {
            "%" + columnWidth + ".0f"
        } else {
            "%" + columnWidth + "." + fractionDigits + "f"
        }
        return String.format(format, x)
    }
}
