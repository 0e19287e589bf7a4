/*
 * Ignores its String argument and returns a new empty ArrayList of Int on every call.
 */
package ai.torrovo.scent.rest.api.controller

val SystemStatusControllerCountersAggregationLambda  = { it: String -> java.util.ArrayList<Int>() }
