package ai.torrovo.pulsar.skeleton.common.options

import com.beust.jcommander.JCommander
import com.beust.jcommander.ParameterException

/**
 * A set of command line style options, filled by JCommander from the @Parameter fields of the subclass.
 * Unknown options are skipped, so an argument line may carry options meant for others; an option given twice
 * takes its last value, so options appended to a line win.
 */
abstract class PulsarOptions(val argv: Array<String>) {

    /**
     * Fill the fields from [argv].
     * @throws IllegalArgumentException if an option has a bad value
     */
    open fun parse(): Boolean {
        try {
            JCommander.newBuilder().addObject(this).acceptUnknownOptions(true).allowParameterOverwriting(true).build().parse(*argv)
        } catch (e: ParameterException) {
            throw IllegalArgumentException("Bad options <${argv.joinToString(" ")}>: ${e.message}", e)
        }
        return true
    }

    companion object {
        /** split an argument line on white space, keeping quoted parts ('a b' or "a b") whole, without the quotes */
        fun split(args: String): Array<String> {
            val parts = mutableListOf<String>()
            Regex("""'([^']*)'|"([^"]*)"|(\S+)""").findAll(args).forEach { m ->
                parts.add(m.groups[1]?.value ?: m.groups[2]?.value ?: m.value)
            }
            return parts.toTypedArray()
        }
    }
}
