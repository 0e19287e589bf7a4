/*
 * Ignores its String argument and returns a new empty ArrayList of Meter on every call.
 */
package ai.torrovo.scent.rest.api.controller

import com.codahale.metrics.Meter

val SystemStatusControllerHistogramsAggregationLambda  = { it: String -> java.util.ArrayList<Meter>() }
