package unnamed

/** Growable buffer behind [CharArrayBuilder]. */
abstract class ArrayBuilder<A> {
    /** Number of elements appended so far. */
    abstract val length: Int

    /** Grows the buffer to hold at least [minCapacity] elements; by default room for one more. */
    abstract fun ensureCapacity(minCapacity: Int = length + 1)

    /** The appended elements, without the spare capacity. */
    abstract fun toCharArray(): A
}
