/*
 * Read-only Map that adds lookup, which returns V where get returns V?.
 */
package unnamed

internal interface LookupMap<K, V> : Map<K, V>, MapMarker {
    fun lookup(key: K): V
}
