package ai.torrovo.scent.entities

/**
 * Reordering or renaming constants changes their ordinal() and name() values.
 */
enum class DataType {
    /** Not a table */
    N,

    /** Image */
    IMG,

    /**
     * Table containing only number cells, all but the headers
     * Description: number cell / header cell in rows is much larger than 1
     * */
    NUM,

    /** Vertical Table width == 2, statistics table */
    NUM2,

    /** Content */
    CON,

    /** Table containing some numbers(linked numbers) */
    VAR,

    /** Table containing some dates, each row with date represent a series of values */
    MON
}
