package ai.torrovo.pulsar.common

object Systems {
    /** Sets the system property; a null value clears it. */
    fun setProperty(name: String, value: Any?) {
        if (value == null) System.clearProperty(name) else System.setProperty(name, value.toString())
    }

    /** Sets the system property unless it is set already, so a value from the command line is kept. */
    fun setPropertyIfAbsent(name: String, value: Any?) {
        if (System.getProperty(name) == null) {
            setProperty(name, value)
        }
    }
}
