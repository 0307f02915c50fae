package unnamed

/**
 * capacity(16, 3) gives 3 and capacity(16, 40) gives 16.
 */
object CapacityUtils {

    /**
     * Initial capacity for a list of up to size elements, capped at max.
     */
    fun capacity(max: Int, size: Int): Int = minOf(max, size)
}
