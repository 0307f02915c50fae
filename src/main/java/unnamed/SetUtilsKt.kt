/*
 * Returns an empty or one-element set for sizes zero and one; any larger set is returned
 * unchanged.
 */
package unnamed

public inline fun <T> emptySet(): Set<T> = EmptySet

public fun <T> Set<T>.toCompactSet(): Set<T> {
    return when (size) {
        0 -> emptySet<T>()
        1 -> setOf(iterator().next())
        else -> this
    }
}
