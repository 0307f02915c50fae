package unnamed

/**
 * Accepts T values through a plain callback or a suspending emit.
 */
interface ValueCollector<in T> {

    fun onValueChanged(newValue: T)

    suspend fun emit(value: T)
}
