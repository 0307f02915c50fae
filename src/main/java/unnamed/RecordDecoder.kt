package unnamed

/**
 * Reads the fields of one stored app row, in the order SaveSlot declares them.
 */
interface RecordDecoder {
    /**
     * Callers read the fields in this order; it must follow SaveSlot's field order.
     */
    fun index(): Int
    fun title(): String
    fun label(): String
    fun startTime(): Long
    fun count(): Int
    fun limit(): Int
    fun address(): String
    fun summary(): String
    fun priority(): Int
    fun flags(): Int
    fun endTime(): Long
}
