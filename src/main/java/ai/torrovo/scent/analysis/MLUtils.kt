/*
 * Declares an empty MLUtils object in the analysis package.
 */
package ai.torrovo.scent.analysis

object MLUtils {

}
