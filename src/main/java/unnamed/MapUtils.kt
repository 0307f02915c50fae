/*
 * Exposes a map's entries as a lazily iterated Sequence.
 */
package unnamed

fun <K, V> Map<out K, V>.entriesSequence() = entries.asSequence()
