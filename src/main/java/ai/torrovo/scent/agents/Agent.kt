/*
 * Declares the identifying text fields every scent agent exposes.
 */
package ai.torrovo.scent.agents

interface Agent {
    val authToken: String

    val name: String

    val manifest: String

    val description: String
}
