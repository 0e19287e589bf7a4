/*
 * Formats the current JVM heap as one readable line, with each figure in the core's compact number
 * form.
 */
package ai.torrovo.scent.common

import ai.torrovo.pulsar.common.Strings

object Systems {
    /** The JVM heap now: used, committed and max. */
    val heapMessage: String get() {
        val runtime = Runtime.getRuntime()
        // Used memory is committed memory minus its free part, so heap not yet committed is left
        // out.
        val used = runtime.totalMemory() - runtime.freeMemory()
        return "heap used: ${Strings.compactFormat(used)}, committed: ${Strings.compactFormat(runtime.totalMemory())}, " +
            "max: ${Strings.compactFormat(runtime.maxMemory())}"
    }
}
