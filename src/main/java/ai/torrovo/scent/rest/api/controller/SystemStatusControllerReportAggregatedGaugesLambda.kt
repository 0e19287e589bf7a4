/*
 * Ignores its String argument and returns a new empty ArrayList of nullable values on every call.
 */
package ai.torrovo.scent.rest.api.controller

val SystemStatusControllerReportAggregatedGaugesLambda  = { it: String -> java.util.ArrayList<Any?>() }
