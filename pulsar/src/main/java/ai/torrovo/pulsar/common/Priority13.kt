package ai.torrovo.pulsar.common

/**
 * Thirteen priority levels, highest first. A smaller [value] is served earlier; NORMAL is 0, and the
 * enum order is the serving order.
 */
enum class Priority13(val value: Int) {
    HIGHEST(-6000),
    HIGHER5(-5000),
    HIGHER4(-4000),
    HIGHER3(-3000),
    HIGHER2(-2000),
    HIGHER(-1000),
    NORMAL(0),
    LOWER(1000),
    LOWER2(2000),
    LOWER3(3000),
    LOWER4(4000),
    LOWER5(5000),
    LOWEST(6000);

    companion object {
        /** The level with exactly this value, or null. */
        fun valueOfOrNull(value: Int): Priority13? = entries.firstOrNull { it.value == value }
    }
}
