/*
 * Entry point that runs LocalH2Console's H2 shell with the command-line arguments unchanged.
 */
package ai.torrovo.scent.tools.h2

fun main(args: Array<String>) {
    LocalH2Console().runTool(*args)
}
