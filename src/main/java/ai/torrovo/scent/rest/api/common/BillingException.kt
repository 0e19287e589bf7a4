/*
 * Unchecked exception with a message only and no response status annotation.
 */
package ai.torrovo.scent.rest.api.common

class BillingException(message: String) : RuntimeException(message)
