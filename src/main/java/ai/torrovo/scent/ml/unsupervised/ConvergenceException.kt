/*
 * A math state exception for failed convergence. The no-argument form uses the library's
 * convergence-failed message, and any pattern and its arguments go into the exception context.
 */
package ai.torrovo.scent.ml.unsupervised

import org.apache.commons.math3.exception.MathIllegalStateException
import org.apache.commons.math3.exception.util.Localizable
import org.apache.commons.math3.exception.util.LocalizedFormats

open class ConvergenceException(pattern: Localizable, vararg args: Any): MathIllegalStateException() {
    constructor(): this(LocalizedFormats.CONVERGENCE_FAILED)

    init {
        context.addMessage(pattern, *args)
    }
}
