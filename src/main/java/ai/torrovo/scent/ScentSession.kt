/*
 * Keeps the old package name compiling by aliasing the skeleton ScentSession.
 */
package ai.torrovo.scent

@Deprecated("Use ai.torrovo.scent.skeleton.ScentSession instead", ReplaceWith("ai.torrovo.scent.skeleton.ScentSession"))
typealias ScentSession = ai.torrovo.scent.skeleton.ScentSession
