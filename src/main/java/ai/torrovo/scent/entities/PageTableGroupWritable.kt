/*
 * The flat JSON form of a PageTableGroup, holding its tables in writable form.
 */
package ai.torrovo.scent.entities

data class PageTableGroupWritable(
    val portalUrl: String,
    val args: String,
    val numTables: Int,
    val tables: List<OpenMapTableWritable>,
)
