/*
 * Builds an HTML li link that opens in a new tab, using second as href and first as text.
 */
package ai.torrovo.scent.rest.api.controller

val SystemStatusControllerHelpUlLambda  = { it: kotlin.Pair<String, String> -> "<li><a href='${it.second}' target='_blank'>${it.first}</a></li>" }
