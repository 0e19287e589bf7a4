/*
 * Builds an HTML li with two divs holding the pair's first and second values.
 */
package ai.torrovo.scent.rest.api.controller

val SystemStatusControllerHelpUl2Lambda  = { it: kotlin.Pair<String, String> -> "<li><div>${it.first}</div><div>${it.second}</div></li>" }
