/*
 * Describes a map-shaped serial structure with exactly two elements, the key descriptor at index 0
 * and the value descriptor at index 1. Element names are just the decimal index, and
 * getElementIndex parses them back to numbers. Equality and hashing both use the serial name plus
 * both child descriptors, so instances built from matching parts compare equal and hash alike.
 */
package unnamed

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

internal abstract class MapLikeDescriptor private constructor(
    override val serialName: String,
    private val keyDescriptor: SerialDescriptor,
    private val valueDescriptor: SerialDescriptor
) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.MAP
    override val elementsCount: Int = 2
    override fun getElementName(index: Int): String = index.toString()
    override fun getElementDescriptor(index: Int): SerialDescriptor {
        return when (index) {
            0 -> keyDescriptor
            1 -> valueDescriptor
            else -> throw IndexOutOfBoundsException("Map descriptor has only one child element, index: $index")
        }
    }

    override fun getElementIndex(name: String): Int {
        // Any integer string is accepted, so "5" gives 5; a non-numeric name throws
        // IllegalArgumentException.
        return name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid map index")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapLikeDescriptor) return false
        return (serialName == other.serialName &&
                keyDescriptor == other.keyDescriptor &&
                valueDescriptor == other.valueDescriptor)
    }

    override fun hashCode(): Int =
        ((serialName.hashCode() * 31 + keyDescriptor.hashCode()) * 31 + valueDescriptor.hashCode())
}
