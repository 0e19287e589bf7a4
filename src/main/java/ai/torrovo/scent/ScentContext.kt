/*
 * Keeps the old package name compiling by aliasing the skeleton ScentContext.
 */
package ai.torrovo.scent

@Deprecated("Use ai.torrovo.scent.skeleton.ScentContext instead", ReplaceWith("ai.torrovo.scent.skeleton.ScentContext"))
typealias ScentContext = ai.torrovo.scent.skeleton.ScentContext
