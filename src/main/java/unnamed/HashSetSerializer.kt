/*
 * Serializes any Set and deserializes into a HashSet by filling the element hooks of
 * CollectionSerializer2 for the given element serializer. Writing reads the size and iterator
 * straight off the Set. Reading creates an empty HashSet, adds each decoded element and returns
 * that same set as the result.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

class HashSetSerializer<E>(eSerializer: KSerializer<E>) : CollectionSerializer2<E, HashSet<E>, Set<E>>(eSerializer, null) {

    override val descriptor: SerialDescriptor = SetDescriptor(eSerializer.descriptor)

    override fun toBuilder(collection: Set<E>): HashSet<E> {
        // A set that already is a HashSet is returned itself rather than copied; any other Set is
        // copied into a new HashSet.
        return collection as? HashSet<E> ?: HashSet(collection)
    }

    override fun sizeOf(setBuilder: Set<E>): Int {
        return setBuilder.size
    }

    override fun collectionIterator(setBuilder: Set<E>): Iterator<E> {
        return setBuilder.iterator()
    }

    override fun createBuilder(): HashSet<E> {
        return HashSet()
    }

    override fun builderSize(setBuilder: HashSet<E>): Int {
        return setBuilder.size
    }

    override fun insertElement(setBuilder: HashSet<E>, ix: Int, element: E) {
        // The index is ignored and add drops duplicates, so encoded elements [1, 1, 2] yield a set
        // of size 2.
        setBuilder.add(element)
    }

    override fun ensureCapacity(setBuilder: HashSet<E>, size: Int) {
    }

    override fun toResult(setBuilder: HashSet<E>): Set<E> {
        return setBuilder
    }
}
