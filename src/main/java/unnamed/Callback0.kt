package unnamed

/**
 * A callback without arguments; listeners that only react use Unit as the result.
 */
fun interface Callback0<T> {
    /**
     * As a fun interface it can be written as a lambda, as in Callback0 { dismiss() }.
     */
    fun invoke(): T
}
