/*
 * Declares a DOM-namespace function group that defines no functions.
 */
package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.ql.common.annotation.UDFGroup

@UDFGroup(namespace = "DOM")
object ExtractFunctions {
}
