package ai.torrovo.scent.ml

/**
 * Creates a DataFrameEncoder using default encoding options, then returns.
 */
fun main() {
    val options = EncodeOptions()
    val encoder = DataFrameEncoder(options)

}
