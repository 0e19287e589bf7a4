/*
 * Exposes the ML_VI string constant to Java callers under the class name MLUtilsKt.
 */
@file:JvmName("MLUtilsKt")

package ai.torrovo.scent.analysis

const val ML_VI = "tv"
