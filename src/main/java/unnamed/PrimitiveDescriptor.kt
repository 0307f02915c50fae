@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.setSerialDescriptor

/**
 * Descriptor of a primitive value: a name and a kind, no elements. The library's public factory
 * refuses the built-in names ("kotlin.Long", ...) that the serializers beside this file use.
 */
class PrimitiveDescriptor(override val serialName: String, override val kind: PrimitiveKind) : SerialDescriptor {
    /**
     * A primitive has no elements: every element query below throws.
     */
    override val elementsCount: Int get() = 0
    override fun getElementName(index: Int): String = error()
    override fun getElementIndex(name: String): Int = error()
    override fun isElementOptional(index: Int): Boolean = error()
    override fun getElementDescriptor(index: Int): SerialDescriptor = error()
    override fun getElementAnnotations(index: Int): List<Annotation> = error()
    override fun toString(): String = "PrimitiveDescriptor($serialName)"
    /**
     * Equal by name and kind, so a separately built descriptor with the same values matches.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is PrimitiveDescriptor && serialName == other.serialName && kind == other.kind
    override fun hashCode(): Int = serialName.hashCode() + 31 * kind.hashCode()

    private fun error(): Nothing = throw IllegalStateException("Primitive descriptor does not have elements")
}

/**
 * Has the library factory's name and parameters but accepts the built-in names.
 */
fun PrimitiveSerialDescriptor(serialName: String, kind: PrimitiveKind): SerialDescriptor =
    PrimitiveDescriptor(serialName, kind)

/** Descriptor of a set whose elements are described by [elementDescriptor]. */
fun SetDescriptor(elementDescriptor: SerialDescriptor): SerialDescriptor = setSerialDescriptor(elementDescriptor)
